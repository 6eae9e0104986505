// Stand-in for Minecraft's MutableComponent: text, style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** create: a component holding these contents */
    public static MutableComponent m_237204_(ComponentContents contents) {
        if (contents instanceof net.minecraft.network.chat.contents.LiteralContents l) return new MutableComponent(l.f_237368_(), null, new Object[0]);
        if (contents instanceof net.minecraft.network.chat.contents.TranslatableContents t) return new MutableComponent(null, t.key(), t.args());
        // Contents of any other kind give an empty literal here, dropping what they held, whereas
        // Minecraft's create wraps whatever contents it is given.
        return new MutableComponent("", null, new Object[0]);
    }
    @Override public ComponentContents m_214077_() {
        if (key != null) return new net.minecraft.network.chat.contents.TranslatableContents(key, args);
        return literal.isEmpty() ? ComponentContents.f_237124_ : new net.minecraft.network.chat.contents.LiteralContents(literal);
    }

    public String key() { return key; }
    public Object[] args() { return args; }

    @Override public String contentText() {
        if (key == null) return literal;
        String text = Language.m_128107_().m_6834_(key);
        if (text.equals(key)) return key;
        Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        // Arguments are flattened to plain strings and the text goes through String.format, so
        // other % codes follow Java's rules; Minecraft accepts only %s and %n$s and keeps each
        // argument's own style.
        try { return String.format(text.replace("%s", "%s"), shown); } catch (RuntimeException e) { return text; }
    }

    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }
    @Override public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    /** append */ public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }
    /** append(String) */ public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }
    /** setStyle */ public MutableComponent m_6270_(Style s) { style = s; return this; }
    /** withStyle(Style) */ public MutableComponent m_130948_(Style s) { style = s.m_131146_(style); return this; }
    /** withStyle(UnaryOperator<Style>) */ public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> f) { style = f.apply(style); return this; }
    /** withStyle(ChatFormatting) */ public MutableComponent m_130940_(ChatFormatting f) { style = style.m_131157_(f); return this; }
    public MutableComponent withStyle(ChatFormatting f) { return m_130940_(f); }
    /** withStyle(ChatFormatting...) */ public MutableComponent m_130944_(ChatFormatting... fs) { for (ChatFormatting f : fs) m_130940_(f); return this; }

    /** The text with the arguments of a key that has no translation, so a reader sees them. */
    public String describe() {
        StringBuilder sb = new StringBuilder(contentText());
        if (key != null && sb.toString().equals(key) && args.length > 0) {
            sb.append(Arrays.stream(args).map(a -> a instanceof MutableComponent m ? m.describe() : a instanceof Component c ? c.getString() : String.valueOf(a)).toList());
        }
        for (Component c : siblings) sb.append(c instanceof MutableComponent m ? m.describe() : c.getString());
        return sb.toString();
    }

    @Override public String toString() { return describe(); }
}
