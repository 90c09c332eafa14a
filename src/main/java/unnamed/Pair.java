package unnamed;

public final class Pair {

    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object first() {
        return first;
    }

    public final Object second() {
        return second;
    }
}
