package unnamed;

/**
 * Command priority.
 */
public class Priority {
	/* Components */

	final int order;
	final int level;

	/* Convenience operations */

	final Priority combine(Priority priority) {
		return new CombinedPriority(this, priority);
	}

	/* Constructors */

	Priority(int order, int level) {
		this.order = order;
		this.level = level;
	}

	Priority(int order) {
		this(order, -1);
	}
}
