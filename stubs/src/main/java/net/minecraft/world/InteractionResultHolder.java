// Stand-in for Minecraft's InteractionResultHolder: a result and the stack it leaves in the hand.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) { this.result = result; this.object = object; }

    /** getResult */ public InteractionResult m_19089_() { return result; }
    /** getObject */ public T m_19095_() { return object; }
    /** success */ public static <T> InteractionResultHolder<T> m_19090_(T o) { return new InteractionResultHolder<>(InteractionResult.SUCCESS, o); }
    /** consume */ public static <T> InteractionResultHolder<T> m_19096_(T o) { return new InteractionResultHolder<>(InteractionResult.CONSUME, o); }
    /** pass */ public static <T> InteractionResultHolder<T> m_19098_(T o) { return new InteractionResultHolder<>(InteractionResult.PASS, o); }
    /** fail */ public static <T> InteractionResultHolder<T> m_19100_(T o) { return new InteractionResultHolder<>(InteractionResult.FAIL, o); }
    /** sidedSuccess */ public static <T> InteractionResultHolder<T> m_19092_(T o, boolean client) { return client ? m_19090_(o) : m_19096_(o); }
}
