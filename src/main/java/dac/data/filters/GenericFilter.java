/*
 * Evaluates a small expression against each record's key to decide whether a multi-record query
 * keeps it. satisfies splits the clause into tokens once and caches them, then runs a fresh
 * recursive-descent Evaluator for each record. or calls and, and calls compare, compare calls sum,
 * sum calls product, product calls atom, and atom recurses into or for parentheses. The start key,
 * data and size are held for the query through the getters.
 */
package dac.data.filters;

import dac.data.Data;
import dac.data.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Selects the records of a multi-record query. Its clause is evaluated over the
 * named fields of a record's key ({@link Key#getField}): whole numbers, field
 * names, + and *, the comparisons &gt; &lt; =, AND (binding tighter than OR),
 * OR, and parentheses, e.g. "id &gt; 0". The query starts after the filter's
 * key and returns at most size records.
 */
public class GenericFilter<K extends Key, D extends Data> implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Matches optional leading whitespace and then one token: digits, a word, or a single symbol.
     * Digits are tried first, so "12ab" gives "12" and "ab".
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+|\\w+|[()+*<>=])");

    private final K key;
    private final D data;
    private final String clause;
    private final int size;
    /**
     * Transient and built lazily, so a deserialized filter tokenizes its clause again on first
     * use.
     */
    private transient List<String> tokens;

    public GenericFilter(K key, D data, String clause, int size) {
        this.key = key;
        this.data = data;
        this.clause = clause;
        this.size = size;
    }

    public K getKey() {
        return key;
    }

    public D getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    /** True when the clause holds for the record; IllegalArgumentException for a bad clause. */
    public boolean satisfies(K key, D data) {
        if (tokens == null) {
            tokens = tokenize(clause);
        }
        Evaluator e = new Evaluator(tokens, key);
        long value = e.or();
        // Leftover tokens mean the clause did not parse as a whole; for example, "1 < 2 < 3" stops
        // after "1 < 2" and fails here.
        if (e.pos != tokens.size()) {
            throw new IllegalArgumentException("Bad clause: " + clause);
        }
        return value != 0;
    }

    private static List<String> tokenize(String clause) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(clause);
        int end = 0;
        // Each match must start where the last one ended, so an unrecognised character such as "!"
        // stops the loop. That leaves a non-blank rest, which is rejected.
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!clause.substring(end).isBlank()) {
            throw new IllegalArgumentException("Bad clause: " + clause);
        }
        return tokens;
    }

    /** Evaluates the tokens by precedence; comparisons and AND/OR give 1 or 0. */
    private static final class Evaluator {
        private final List<String> tokens;
        private final Key key;
        private int pos;

        Evaluator(List<String> tokens, Key key) {
            this.tokens = tokens;
            this.key = key;
        }

        long or() {
            long v = and();
            while (accept("OR")) {
                long r = and();
                // Both sides are always evaluated, so every field named in the clause is read; any
                // nonzero operand counts as true.
                v = v != 0 || r != 0 ? 1 : 0;
            }
            return v;
        }

        long and() {
            long v = compare();
            while (accept("AND")) {
                long r = compare();
                v = v != 0 && r != 0 ? 1 : 0;
            }
            return v;
        }

        /**
         * At most one comparison per level, so comparisons do not chain; with id 5, "id > 0" gives
         * 1.
         */
        long compare() {
            long v = sum();
            if (accept(">")) {
                return v > sum() ? 1 : 0;
            } else if (accept("<")) {
                return v < sum() ? 1 : 0;
            } else if (accept("=")) {
                return v == sum() ? 1 : 0;
            }
            return v;
        }

        long sum() {
            long v = product();
            while (accept("+")) {
                // Plain long arithmetic, so overflow wraps silently.
                v += product();
            }
            return v;
        }

        long product() {
            long v = atom();
            while (accept("*")) {
                v *= atom();
            }
            return v;
        }

        long atom() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Clause ends too soon");
            }
            String t = tokens.get(pos++);
            if (t.equals("(")) {
                long v = or();
                if (!accept(")")) {
                    throw new IllegalArgumentException("Missing )");
                }
                return v;
            }
            // A leading digit marks a number; Long.parseLong throws NumberFormatException, which
            // is an IllegalArgumentException, when the value exceeds the long range.
            if (Character.isDigit(t.charAt(0))) {
                return Long.parseLong(t);
            }
            // Any other token is taken as a field name and read from the key.
            return key.getField(t);
        }

        private boolean accept(String t) {
            // The match is case-insensitive, so "and" and "or" also work as keywords.
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t)) {
                pos++;
                return true;
            }
            return false;
        }
    }
}
