/*
 * Turns a JSON rig resource into a mesh layer, named keyframe animations and a map of looks. load
 * reads and parses the file, then walks the bones in file order. Each part is built under a parent
 * that is already built and stored by name, and a bone whose top-level ancestor fails the filter
 * is dropped with its subtree. Animation channels are built per bone for position, rotation and
 * scale, and empty ones are skipped. Missing numeric arrays read as zeros through floats, and both
 * returned maps are made unmodifiable.
 */
package com.example.mymod.client.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import org.joml.Vector3f;

/**
 * Reads a rig file from the classpath: the bone tree with its cubes, the
 * keyframe animations and the looks (bone name to the look it belongs to).
 *
 * <pre>
 * {"texture": [64, 64],
 *  "bones": [{"name": "body", "parent": "base", "pivot": [0, 24, 0], "rotation": [0, 0, 0],
 *             "cubes": [{"from": [-4, 0, -2], "size": [8, 12, 4], "uv": [0, 0],
 *                        "inflate": 0, "mirror": false}]}],
 *  "looks": {"emblem_valor": "valor"},
 *  "animations": {"idle": {"length": 2.0, "loop": true,
 *                 "bones": {"body": {"rotation": [[0.0, 0, 0, 0], [1.0, 5, 0, 0]],
 *                                    "position": [], "scale": []}}}}}
 * </pre>
 * Bones are listed parents first; rotations are in degrees; a keyframe is
 * {@code [seconds, x, y, z]}, optionally followed by "smooth" for Catmull-Rom.
 */
public final class RigLoader {
    /** A loaded rig. */
    public record Rig(LayerDefinition layer, Map<String, AnimationDefinition> animations, Map<String, String> looks) {
    }

    private RigLoader() {
    }

    public static Rig load(String path) {
        // Keeps every top-level bone, so the whole file is loaded.
        return load(path, name -> true);
    }

    /**
     * Loads only the bones whose name passes the filter, with everything under
     * them; one file can so hold several models.
     *
     * @throws IllegalStateException when the file is missing or unreadable
     */
    public static Rig load(String path, Predicate<String> keep) {
        JsonObject json;
        // getResourceAsStream resolves the path against this class, so an absolute path starting
        // with a slash is read from the classpath root.
        try (InputStream in = RigLoader.class.getResourceAsStream(path)) {
            // Thrown inside the try, so the catch below has to let it through unchanged.
            if (in == null) throw new IllegalStateException("Missing rig " + path);
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            // Any IllegalStateException passes through as is, which keeps the missing-rig message.
            // An IOException or any other runtime failure, such as a JSON syntax error, is wrapped
            // with the path as an unreadable rig.
            if (e instanceof IllegalStateException missing) throw missing;
            throw new IllegalStateException("Unreadable rig " + path, e);
        }

        MeshDefinition mesh = new MeshDefinition();
        // Parts by bone name, filled as bones are built, so a bone can only find a parent listed
        // before it.
        Map<String, PartDefinition> parts = new HashMap<>();
        for (JsonElement element : array(json, "bones")) {
            JsonObject bone = element.getAsJsonObject();
            String name = bone.get("name").getAsString();
            // A bone with no parent key gets the empty name, which routes it into the top-level
            // branch below.
            String parentName = bone.has("parent") ? bone.get("parent").getAsString() : "";
            PartDefinition parent = parts.get(parentName);
            // A bone under a bone that was filtered out is dropped with it; a top-level bone is
            // kept when its own name passes.
            if (parent == null) {
                // Take keep = name -> name.equals("a") with bones base (no parent) then body
                // (parent base). base fails the filter and is skipped, so body finds no parent
                // part under a non-empty name and is skipped too.
                if (!parentName.isEmpty() || !keep.test(name)) continue;
                parent = mesh.m_171576_();
            }
            CubeListBuilder cubes = CubeListBuilder.m_171558_();
            for (JsonElement c : array(bone, "cubes")) {
                JsonObject cube = c.getAsJsonObject();
                float[] from = floats(cube, "from");
                float[] size = floats(cube, "size");
                float[] uv = floats(cube, "uv");
                // inflate defaults to 0 when absent, and mirror defaults to false.
                float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0F;
                // uv values are truncated to ints; a missing uv reads as 0, 0 because floats pads
                // with zeros.
                cubes.m_171514_((int) uv[0], (int) uv[1])
                        .m_171555_(cube.has("mirror") && cube.get("mirror").getAsBoolean())
                        .m_171488_(from[0], from[1], from[2], size[0], size[1], size[2], new CubeDeformation(inflate));
            }
            // A missing pivot or rotation reads as 0, 0, 0.
            float[] pivot = floats(bone, "pivot");
            float[] rotation = floats(bone, "rotation");
            // Rotations are stored in degrees and converted here, so 90 becomes about 1.5708
            // radians. A repeated bone name replaces the earlier entry in parts, so children
            // listed after it attach to the later bone.
            parts.put(name, parent.m_171599_(name, cubes, PartPose.m_171423_(pivot[0], pivot[1], pivot[2],
                    (float) Math.toRadians(rotation[0]), (float) Math.toRadians(rotation[1]),
                    (float) Math.toRadians(rotation[2]))));
        }
        // Defaults to 64 by 64 when absent. Because floats pads to three values, a one-element
        // array such as [64] gives a height of 0.
        float[] texture = json.has("texture") ? floats(json, "texture") : new float[] {64, 64};
        LayerDefinition layer = LayerDefinition.m_171565_(mesh, (int) texture[0], (int) texture[1]);

        Map<String, String> looks = new LinkedHashMap<>();
        if (json.has("looks")) {
            // Each look maps a bone name to the look it belongs to, and every value must be a
            // string.
            json.getAsJsonObject("looks").entrySet().forEach(e -> looks.put(e.getKey(), e.getValue().getAsString()));
        }
        Map<String, AnimationDefinition> animations = new LinkedHashMap<>();
        if (json.has("animations")) {
            json.getAsJsonObject("animations").entrySet()
                    .forEach(e -> animations.put(e.getKey(), animation(e.getValue().getAsJsonObject())));
        }
        // Map.copyOf makes both returned maps unmodifiable.
        return new Rig(layer, Map.copyOf(animations), Map.copyOf(looks));
    }

    private static AnimationDefinition animation(JsonObject json) {
        // length is required, since get returns null for a missing key.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(json.get("length").getAsFloat());
        // An animation loops only when loop is present and true.
        if (json.has("loop") && json.get("loop").getAsBoolean()) builder.m_232274_();
        if (json.has("bones")) {
            for (Map.Entry<String, JsonElement> bone : json.getAsJsonObject("bones").entrySet()) {
                JsonObject channels = bone.getValue().getAsJsonObject();
                // Channels are added in position, rotation, scale order for every bone listed
                // under the animation.
                channel(builder, bone.getKey(), channels, "position", AnimationChannel.Targets.f_232296_);
                channel(builder, bone.getKey(), channels, "rotation", AnimationChannel.Targets.f_232297_);
                channel(builder, bone.getKey(), channels, "scale", AnimationChannel.Targets.f_232298_);
            }
        }
        return builder.m_232278_();
    }

    private static void channel(AnimationDefinition.Builder builder, String bone, JsonObject channels, String key,
                                AnimationChannel.Target target) {
        List<Keyframe> frames = new ArrayList<>();
        for (JsonElement element : array(channels, key)) {
            JsonArray frame = element.getAsJsonArray();
            // Each keyframe needs at least four elements: the time in seconds at index 0, then x,
            // y and z.
            float x = frame.get(1).getAsFloat(), y = frame.get(2).getAsFloat(), z = frame.get(3).getAsFloat();
            // Each channel kind converts the raw x, y, z through its own helper; any key other
            // than position and rotation takes the third.
            Vector3f value = switch (key) {
                case "position" -> KeyframeAnimations.m_253186_(x, y, z);
                case "rotation" -> KeyframeAnimations.m_253004_(x, y, z);
                default -> KeyframeAnimations.m_253128_(x, y, z);
            };
            // Any fifth element other than "smooth" leaves the frame on the non-smooth
            // interpolation.
            boolean smooth = frame.size() > 4 && "smooth".equals(frame.get(4).getAsString());
            frames.add(new Keyframe(frame.get(0).getAsFloat(), value,
                    smooth ? AnimationChannel.Interpolations.f_232230_ : AnimationChannel.Interpolations.f_232229_));
        }
        // An empty or absent channel adds nothing to the builder.
        if (!frames.isEmpty()) {
            builder.m_232279_(bone, new AnimationChannel(target, frames.toArray(new Keyframe[0])));
        }
    }

    private static JsonArray array(JsonObject json, String key) {
        // An absent key reads as an empty array, so optional lists and vectors need no separate
        // presence check.
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static float[] floats(JsonObject json, String key) {
        JsonArray array = array(json, key);
        // At least three slots, so x, y and z can always be indexed; longer arrays keep every
        // value. For example, [2, 5] becomes {2, 5, 0}.
        float[] out = new float[Math.max(3, array.size())];
        for (int i = 0; i < array.size(); i++) out[i] = array.get(i).getAsFloat();
        return out;
    }
}
