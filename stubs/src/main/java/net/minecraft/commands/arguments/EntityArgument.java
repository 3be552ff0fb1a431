// Stand-in for Minecraft's EntityArgument: parses a target selector (@e, @a, @p, @r, @s with [type=, limit=,
// tag=, name=, distance=..N, sort=]) or a player name or an entity UUID, and resolves it against the source.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<Entity> found = ctx.getArgument(name, Selector.class).find(ctx.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return found;
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<Entity> found = ctx.getArgument(name, Selector.class).find(ctx.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        if (getEntity(ctx, name) instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("No player was found");
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readUnquotedString();
        if (text.isEmpty()) throw new CommandSyntaxException("Expected an entity");
        Selector selector = new Selector(text, playersOnly);
        if (single && selector.mayMatchMany()) {
            throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        }
        return selector;
    }

    public static final class Selector {
        private final char kind;
        private final String name;
        private final Map<String, String> options = new LinkedHashMap<>();
        private final boolean playersOnly;

        Selector(String text, boolean playersOnly) throws CommandSyntaxException {
            this.playersOnly = playersOnly;
            if (text.startsWith("@")) {
                if (text.length() < 2 || "eaprs".indexOf(text.charAt(1)) < 0) throw new CommandSyntaxException("Unknown selector type '" + text + "'");
                kind = text.charAt(1);
                name = null;
                String rest = text.substring(2);
                if (!rest.isEmpty()) {
                    if (!rest.startsWith("[") || !rest.endsWith("]")) throw new CommandSyntaxException("Expected '[' options ']' in " + text);
                    for (String opt : rest.substring(1, rest.length() - 1).split(",")) {
                        if (opt.isBlank()) continue;
                        int eq = opt.indexOf('=');
                        if (eq < 0) throw new CommandSyntaxException("Expected value for option '" + opt + "'");
                        options.put(opt.substring(0, eq).trim(), opt.substring(eq + 1).trim());
                    }
                }
                if (playersOnly && kind == 'e' && !"minecraft:player".equals(options.get("type"))) {
                    throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities");
                }
            } else {
                kind = 0;
                name = text;
            }
        }

        boolean mayMatchMany() {
            return (kind == 'e' || kind == 'a') && !"1".equals(options.get("limit"));
        }

        List<Entity> find(CommandSourceStack source) {
            ServerLevel level = source.m_81372_();
            List<Entity> all = new ArrayList<>(level.m_6443_(Entity.class, new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 4096, 3.0E7), e -> true));
            List<Entity> out = new ArrayList<>();
            if (kind == 0) {
                for (Entity e : all) {
                    // Names are compared case-sensitively, and only within the source's level.
                    // Minecraft looks players up by name across the whole server, ignoring case.
                    boolean byName = e instanceof Player p && p.m_6302_().equals(name);
                    boolean byId = e.m_20148_().toString().equals(name);
                    if (byName || byId) out.add(e);
                }
                return out;
            }
            if (kind == 's') {
                // Options are ignored for @s. Minecraft checks the source entity against them and
                // returns nothing if it fails.
                if (source.m_81373_() != null) out.add(source.m_81373_());
                return out;
            }
            Vec3 origin = source.m_81371_();
            for (Entity e : all) {
                if ((kind != 'e' || playersOnly) && !(e instanceof Player)) continue;
                if (!e.m_6084_()) continue;
                if (matches(e, origin)) out.add(e);
            }
            Comparator<Entity> nearest = Comparator.comparingDouble(e -> e.m_20182_().m_82557_(origin));
            // Only nearest and furthest are read from sort. Minecraft also accepts random and
            // arbitrary.
            if (kind == 'p') out.sort(nearest);
            else if ("nearest".equals(options.get("sort"))) out.sort(nearest);
            else if ("furthest".equals(options.get("sort"))) out.sort(nearest.reversed());
            else if (kind == 'r') java.util.Collections.shuffle(out);
            // A non-numeric limit throws NumberFormatException, where Minecraft reports a command
            // syntax error. Minecraft also rejects limits below 1.
            int limit = options.containsKey("limit") ? Integer.parseInt(options.get("limit")) : (kind == 'p' || kind == 'r') ? 1 : Integer.MAX_VALUE;
            return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
        }

        private boolean matches(Entity e, Vec3 origin) {
            for (Map.Entry<String, String> opt : options.entrySet()) {
                String v = opt.getValue();
                boolean negate = v.startsWith("!");
                if (negate) v = v.substring(1);
                boolean ok;
                switch (opt.getKey()) {
                    case "type" -> ok = new ResourceLocation(v).equals(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()));
                    case "tag" -> ok = v.isEmpty() ? e.m_19880_().isEmpty() : e.m_19880_().contains(v);
                    case "name" -> ok = e.m_7755_().getString().equals(v);
                    case "distance" -> {
                        double d = Math.sqrt(e.m_20182_().m_82557_(origin));
                        String[] range = v.split("\\.\\.", -1);
                        double min = range.length > 1 && !range[0].isEmpty() ? Double.parseDouble(range[0]) : range.length == 1 ? Double.parseDouble(v) : 0;
                        double max = range.length > 1 ? (range[1].isEmpty() ? Double.MAX_VALUE : Double.parseDouble(range[1])) : Double.parseDouble(v);
                        ok = d >= min && d <= max;
                    }
                    // Unknown option names match every entity. Minecraft rejects an unknown option
                    // while parsing.
                    default -> ok = true;
                }
                if (ok == negate) return false;
            }
            return true;
        }
    }
}
