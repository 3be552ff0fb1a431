/*
 * Parses the host's `entities` console output into one record per entity, so that tests can query
 * entities by id, team or role. The parser scans free text and skips any lines that do not match.
 * Team and role checks are substring searches in the printed ForgeData.
 */
package com.example.teammanagement.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The lines the host's `entities` console command prints, parsed. */
public record Entities(List<Entities.Line> lines) {
    /**
     * Captures ten groups. The middle coordinate (group 4) is matched but not stored, so only x
     * and z reach a Line.
     */
    private static final Pattern LINE = Pattern.compile(
            "\\[entity] (\\d+) (\\S+) at (\\S+) (\\S+) (\\S+) hp (\\S+) tags \\[(.*?)] target (\\S+) goals \\[(.*?)] data (.*)");

    /** One entity: id, type, position, health, tags, target id ("-" for none), running goals, ForgeData. */
    public record Line(int id, String type, double x, double z, double hp, String tags, String target, String goals, String data) {
        /**
         * Accepts the id only when a comma or closing brace follows it, so team 1 does not match a
         * mob printed with tm_team_id:12.
         */
        public boolean inTeam(int team) {
            return data.contains("tm_team_id:" + team + ",") || data.contains("tm_team_id:" + team + "}");
        }

        /**
         * The role is matched as a quoted string value, for example tm_role:"leader".
         */
        public boolean hasRole(String role) {
            return data.contains("tm_role:\"" + role + "\"");
        }

        /**
         * Measures distance in the x-z plane only, because Line holds no height.
         */
        public double distanceTo(double px, double pz) {
            return Math.hypot(x - px, z - pz);
        }
    }

    public static Entities of(String out) {
        List<Line> lines = new ArrayList<>();
        Matcher m = LINE.matcher(out);
        // find() looks for the next match anywhere in the text, so interleaved log lines are
        // skipped.
        while (m.find()) {
            lines.add(new Line(Integer.parseInt(m.group(1)), m.group(2), Double.parseDouble(m.group(3)),
                    Double.parseDouble(m.group(5)), Double.parseDouble(m.group(6)), m.group(7), m.group(8), m.group(9), m.group(10)));
        }
        return new Entities(lines);
    }

    /**
     * Throws NoSuchElementException when no parsed line has this id.
     */
    public Line byId(int id) {
        return lines.stream().filter(l -> l.id() == id).findFirst().orElseThrow();
    }

    public List<Line> team(int team) {
        return lines.stream().filter(l -> l.inTeam(team)).toList();
    }

    public List<Line> role(int team, String role) {
        return lines.stream().filter(l -> l.inTeam(team) && l.hasRole(role)).toList();
    }
}
