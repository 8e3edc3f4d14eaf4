/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.standin;

import org.teleal.cling.support.model.DIDLObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed ContentDirectory search criteria string:
 * <pre>
 *   crit   := '*' | or
 *   or     := and ('or' and)*
 *   and    := term ('and' term)*
 *   term   := '(' or ')' | property op "quoted value" | property 'exists' (true|false)
 *   op     := '=' | '!=' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=' | contains | doesNotContain | derivedfrom
 * </pre>
 * Comparisons ignore case. Properties: dc:title, dc:creator, upnp:class, @id, @parentID, @refID and
 * any dc:/upnp: property the object carries. A relation on a property the object lacks is false.
 */
class SearchCriteria {

    interface Node {
        boolean matches(DIDLObject o);
    }

    private final List<String> tokens;
    private int pos;
    private final Node root;

    /**
     * @throws IllegalArgumentException when the string does not follow the grammar.
     */
    SearchCriteria(String criteria) {
        String c = criteria == null ? "" : criteria.trim();
        if (c.isEmpty() || c.equals("*")) {
            tokens = new ArrayList<>();
            root = new Node() {
                public boolean matches(DIDLObject o) {
                    return true;
                }
            };
            return;
        }
        tokens = tokenize(c);
        root = parseOr();
        if (pos != tokens.size()) throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in: " + criteria);
    }

    boolean matches(DIDLObject o) {
        return root.matches(o);
    }

    private Node parseOr() {
        Node left = parseAnd();
        while (peekWord("or")) {
            pos++;
            final Node l = left;
            final Node r = parseAnd();
            left = new Node() {
                public boolean matches(DIDLObject o) {
                    return l.matches(o) || r.matches(o);
                }
            };
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseTerm();
        while (peekWord("and")) {
            pos++;
            final Node l = left;
            final Node r = parseTerm();
            left = new Node() {
                public boolean matches(DIDLObject o) {
                    return l.matches(o) && r.matches(o);
                }
            };
        }
        return left;
    }

    private Node parseTerm() {
        String t = next();
        if (t.equals("(")) {
            Node inner = parseOr();
            if (!next().equals(")")) throw new IllegalArgumentException("Missing ')'");
            return inner;
        }
        if (t.startsWith("\"") || t.equals(")")) throw new IllegalArgumentException("Property expected, found " + t);
        final String property = t;
        final String op = next();
        String operand = next();
        if (op.equalsIgnoreCase("exists")) {
            final boolean wanted = Boolean.parseBoolean(operand);
            if (!operand.equalsIgnoreCase("true") && !operand.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("exists needs true or false");
            }
            return new Node() {
                public boolean matches(DIDLObject o) {
                    return !values(o, property).isEmpty() == wanted;
                }
            };
        }
        if (!operand.startsWith("\"")) throw new IllegalArgumentException("Quoted value expected after " + op);
        final String value = operand.substring(1);
        if (!isRelation(op)) throw new IllegalArgumentException("Unknown operator " + op);
        return new Node() {
            public boolean matches(DIDLObject o) {
                List<String> values = values(o, property);
                if (op.equals("!=") || op.equalsIgnoreCase("doesNotContain")) {
                    if (values.isEmpty()) return false;
                    String positive = op.equals("!=") ? "=" : "contains";
                    for (String v : values) {
                        if (relation(v, positive, value)) return false;
                    }
                    return true;
                }
                for (String v : values) {
                    if (relation(v, op, value)) return true;
                }
                return false;
            }
        };
    }

    private static boolean isRelation(String op) {
        return op.equals("=") || op.equals("!=") || op.equals("<") || op.equals("<=") || op.equals(">")
                || op.equals(">=") || op.equalsIgnoreCase("contains") || op.equalsIgnoreCase("doesNotContain")
                || op.equalsIgnoreCase("derivedfrom");
    }

    private static boolean relation(String actual, String op, String wanted) {
        String a = actual.toLowerCase();
        String w = wanted.toLowerCase();
        if (op.equals("=")) return a.equals(w);
        if (op.equalsIgnoreCase("contains")) return a.contains(w);
        if (op.equalsIgnoreCase("derivedfrom")) return a.equals(w) || a.startsWith(w + ".");
        int cmp = compare(a, w);
        if (op.equals("<")) return cmp < 0;
        if (op.equals("<=")) return cmp <= 0;
        if (op.equals(">")) return cmp > 0;
        return cmp >= 0;
    }

    static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException ex) {
            return a.compareToIgnoreCase(b);
        }
    }

    /** @return the values the object has for a property (none when it lacks it). */
    static List<String> values(DIDLObject o, String property) {
        List<String> values = new ArrayList<>();
        String single = null;
        if (property.equals("dc:title")) single = o.getTitle();
        else if (property.equals("dc:creator")) single = o.getCreator();
        else if (property.equals("upnp:class")) single = o.getClazz() == null ? null : o.getClazz().getValue();
        else if (property.equals("@id")) single = o.getId();
        else if (property.equals("@parentID")) single = o.getParentID();
        else if (property.equals("@refID") && o instanceof org.teleal.cling.support.model.item.Item) {
            single = ((org.teleal.cling.support.model.item.Item) o).getRefID();
        } else {
            for (DIDLObject.Property p : o.getProperties()) {
                if (p.getValue() != null && p.getQualifiedName().equals(property)) values.add(p.getValue().toString());
            }
        }
        if (single != null) values.add(single);
        return values;
    }

    private boolean peekWord(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private String next() {
        if (pos >= tokens.size()) throw new IllegalArgumentException("Unexpected end of search criteria");
        return tokens.get(pos++);
    }

    /** Quoted values come back as '"' + unescaped text (no closing quote). */
    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                out.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder("\"");
                i++;
                while (true) {
                    if (i >= s.length()) throw new IllegalArgumentException("Unterminated quoted value");
                    char q = s.charAt(i++);
                    if (q == '\\' && i < s.length()) sb.append(s.charAt(i++));
                    else if (q == '"') break;
                    else sb.append(q);
                }
                out.add(sb.toString());
            } else if (c == '=' || c == '!' || c == '<' || c == '>') {
                if (i + 1 < s.length() && s.charAt(i + 1) == '=') {
                    out.add(s.substring(i, i + 2));
                    i += 2;
                } else if (c == '!') {
                    throw new IllegalArgumentException("'!' must be followed by '='");
                } else {
                    out.add(String.valueOf(c));
                    i++;
                }
            } else {
                int start = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "()\"=!<>".indexOf(s.charAt(i)) < 0) i++;
                out.add(s.substring(start, i));
            }
        }
        return out;
    }
}
