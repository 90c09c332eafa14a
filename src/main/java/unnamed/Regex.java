package unnamed;

/**
 * A small backtracking regular expression matcher: literals, '.', classes
 * ([a-z], [^...], \d), groups, alternation, the anchors ^ and $, and the
 * quantifiers *, +, ?, {n}, {n,}, {n,m}, each greedy or lazy (with '?').
 */
public final class Regex {

    private static final int MATCH = 0, CHAR = 1, ANY = 2, CLASS = 3, BEGIN = 4, END = 5,
            GROUP_START = 6, GROUP_END = 7, ALT = 8, REPEAT = 9, LOOP = 10, NOP = 11;

    private static final class Node {
        int kind;
        Node next;
        char c;
        char[] ranges;      // CLASS: pairs of from, to
        boolean negated;    // CLASS
        int group;          // GROUP_START, GROUP_END
        Node[] branches;    // ALT
        Node body;          // REPEAT
        Node repeat;        // LOOP: its REPEAT
        int min, max;       // REPEAT
        boolean greedy;     // REPEAT
        int count, pos;     // REPEAT, while matching

        Node(int kind) {
            this.kind = kind;
        }

        final boolean inClass(char ch) {
            boolean found = false;
            for (int i = 0; i < ranges.length && !found; i += 2) {
                found = ch >= ranges[i] && ch <= ranges[i + 1];
            }
            return found != negated;
        }
    }

    private final String pattern;
    private final Node start;
    private int groupCount;
    private int index;

    private String input;
    private int[] groupStarts;
    private int[] groupEnds;
    private int matchStart = -1;
    private int matchEnd = -1;

    public Regex(String pattern) {
        this.pattern = pattern;
        this.index = 0;
        Node[] frag = parseAlternation();
        if (index < pattern.length()) {
            throw new IllegalArgumentException("unbalanced ')' at " + index + " in " + pattern);
        }
        frag[1].next = new Node(MATCH);
        this.start = frag[0];
    }

    /** Looks for a match at from or after it; true if found, with its groups then available. */
    public final synchronized boolean match(String s, int from) {
        input = s;
        for (int i = from; i <= s.length(); i++) {
            groupStarts = new int[groupCount + 1];
            groupEnds = new int[groupCount + 1];
            for (int g = 0; g <= groupCount; g++) {
                groupStarts[g] = -1;
                groupEnds[g] = -1;
            }
            if (matchHere(start, i)) {
                matchStart = i;
                groupStarts[0] = i;
                groupEnds[0] = matchEnd;
                return true;
            }
        }
        matchStart = -1;
        return false;
    }

    /** The text of group n (0 for the whole match) of the last match, or null. */
    public final synchronized String getGroup(int n) {
        if (matchStart < 0 || n < 0 || n > groupCount || groupStarts[n] < 0 || groupEnds[n] < 0) {
            return null;
        }
        return input.substring(groupStarts[n], groupEnds[n]);
    }

    public final synchronized String getDebugInfo() {
        StringBuffer info = new StringBuffer().append(pattern).append(" groups: ").append(groupCount);
        if (matchStart >= 0) {
            for (int g = 0; g <= groupCount; g++) {
                info.append(" [").append(g).append("]=").append(getGroup(g));
            }
        } else {
            info.append(" no match");
        }
        return info.toString();
    }

    // ---- matching

    private boolean matchHere(Node n, int i) {
        int length = input.length();
        while (true) {
            switch (n.kind) {
                case MATCH:
                    matchEnd = i;
                    return true;
                case CHAR:
                    if (i >= length || input.charAt(i) != n.c) return false;
                    i++;
                    break;
                case ANY:
                    if (i >= length) return false;
                    i++;
                    break;
                case CLASS:
                    if (i >= length || !n.inClass(input.charAt(i))) return false;
                    i++;
                    break;
                case BEGIN:
                    if (i != 0) return false;
                    break;
                case END:
                    if (i != length) return false;
                    break;
                case NOP:
                    break;
                case GROUP_START: {
                    int old = groupStarts[n.group];
                    groupStarts[n.group] = i;
                    if (matchHere(n.next, i)) return true;
                    groupStarts[n.group] = old;
                    return false;
                }
                case GROUP_END: {
                    int old = groupEnds[n.group];
                    groupEnds[n.group] = i;
                    if (matchHere(n.next, i)) return true;
                    groupEnds[n.group] = old;
                    return false;
                }
                case ALT:
                    for (int b = 0; b < n.branches.length; b++) {
                        if (matchHere(n.branches[b], i)) return true;
                    }
                    return false;
                case REPEAT: {
                    int oldCount = n.count;
                    int oldPos = n.pos;
                    n.count = 0;
                    n.pos = -1;
                    boolean matched = loop(n, i);
                    n.count = oldCount;
                    n.pos = oldPos;
                    return matched;
                }
                case LOOP:
                    return loop(n.repeat, i);
                default:
                    return false;
            }
            n = n.next;
        }
    }

    /** At the start of the repeat or after one more pass of its body. */
    private boolean loop(Node rep, int i) {
        int count = rep.count;
        int pos = rep.pos;
        if (count > 0 && pos == i && count >= rep.min) {
            // an empty pass: stop repeating here
            return matchHere(rep.next, i);
        }
        if (count < rep.min) {
            return another(rep, i, count, pos);
        }
        if (rep.greedy) {
            if (count < rep.max && another(rep, i, count, pos)) return true;
            return matchHere(rep.next, i);
        }
        if (matchHere(rep.next, i)) return true;
        return count < rep.max && another(rep, i, count, pos);
    }

    private boolean another(Node rep, int i, int count, int pos) {
        rep.count = count + 1;
        rep.pos = i;
        if (matchHere(rep.body, i)) return true;
        rep.count = count;
        rep.pos = pos;
        return false;
    }

    // ---- parsing: each fragment is {first node, last node}; the last node's next is set by the caller

    private Node[] parseAlternation() {
        Node[] first = parseSequence();
        if (index >= pattern.length() || pattern.charAt(index) != '|') {
            return first;
        }
        java.util.Vector branches = new java.util.Vector();
        branches.addElement(first);
        while (index < pattern.length() && pattern.charAt(index) == '|') {
            index++;
            branches.addElement(parseSequence());
        }
        Node alt = new Node(ALT);
        Node join = new Node(NOP);
        alt.branches = new Node[branches.size()];
        for (int b = 0; b < branches.size(); b++) {
            Node[] branch = (Node[]) branches.elementAt(b);
            alt.branches[b] = branch[0];
            branch[1].next = join;
        }
        return new Node[] { alt, join };
    }

    private Node[] parseSequence() {
        Node head = new Node(NOP);
        Node tail = head;
        while (index < pattern.length()) {
            char ch = pattern.charAt(index);
            if (ch == '|' || ch == ')') {
                break;
            }
            Node[] atom = parseQuantified();
            tail.next = atom[0];
            tail = atom[1];
        }
        return new Node[] { head, tail };
    }

    private Node[] parseQuantified() {
        Node[] atom = parseAtom();
        if (index >= pattern.length()) {
            return atom;
        }
        char ch = pattern.charAt(index);
        int min, max;
        if (ch == '*') {
            min = 0;
            max = Integer.MAX_VALUE;
            index++;
        } else if (ch == '+') {
            min = 1;
            max = Integer.MAX_VALUE;
            index++;
        } else if (ch == '?') {
            min = 0;
            max = 1;
            index++;
        } else if (ch == '{') {
            int close = pattern.indexOf('}', index);
            String bounds = pattern.substring(index + 1, close);
            int comma = bounds.indexOf(',');
            if (comma < 0) {
                min = max = Integer.parseInt(bounds);
            } else {
                min = Integer.parseInt(bounds.substring(0, comma));
                String upper = bounds.substring(comma + 1);
                max = upper.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(upper);
            }
            index = close + 1;
        } else {
            return atom;
        }
        Node rep = new Node(REPEAT);
        rep.min = min;
        rep.max = max;
        rep.greedy = true;
        if (index < pattern.length() && pattern.charAt(index) == '?') {
            rep.greedy = false;
            index++;
        }
        Node loop = new Node(LOOP);
        loop.repeat = rep;
        atom[1].next = loop;
        rep.body = atom[0];
        return new Node[] { rep, rep };
    }

    private Node[] parseAtom() {
        char ch = pattern.charAt(index++);
        Node n;
        switch (ch) {
            case '(': {
                int group = ++groupCount;
                Node open = new Node(GROUP_START);
                open.group = group;
                Node[] inner = parseAlternation();
                if (index >= pattern.length() || pattern.charAt(index) != ')') {
                    throw new IllegalArgumentException("missing ')' in " + pattern);
                }
                index++;
                Node close = new Node(GROUP_END);
                close.group = group;
                open.next = inner[0];
                inner[1].next = close;
                return new Node[] { open, close };
            }
            case '[':
                n = parseClass();
                break;
            case '.':
                n = new Node(ANY);
                break;
            case '^':
                n = new Node(BEGIN);
                break;
            case '$':
                n = new Node(END);
                break;
            case '\\':
                n = parseEscape(pattern.charAt(index++));
                break;
            default:
                n = new Node(CHAR);
                n.c = ch;
        }
        return new Node[] { n, n };
    }

    private static Node parseEscape(char ch) {
        Node n;
        if (ch == 'd' || ch == 'D') {
            n = new Node(CLASS);
            n.ranges = new char[] { '0', '9' };
            n.negated = ch == 'D';
        } else {
            n = new Node(CHAR);
            n.c = ch;
        }
        return n;
    }

    private Node parseClass() {
        Node n = new Node(CLASS);
        StringBuffer ranges = new StringBuffer();
        if (index < pattern.length() && pattern.charAt(index) == '^') {
            n.negated = true;
            index++;
        }
        boolean first = true;
        while (index < pattern.length() && (pattern.charAt(index) != ']' || first)) {
            first = false;
            char from = pattern.charAt(index++);
            if (from == '\\') {
                char escaped = pattern.charAt(index++);
                if (escaped == 'd') {
                    ranges.append('0').append('9');
                    continue;
                }
                from = escaped;
            }
            char to = from;
            if (index + 1 < pattern.length() && pattern.charAt(index) == '-' && pattern.charAt(index + 1) != ']') {
                to = pattern.charAt(index + 1);
                index += 2;
            }
            ranges.append(from).append(to);
        }
        if (index >= pattern.length()) {
            throw new IllegalArgumentException("missing ']' in " + pattern);
        }
        index++;
        n.ranges = new char[ranges.length()];
        ranges.getChars(0, ranges.length(), n.ranges, 0);
        return n;
    }
}
