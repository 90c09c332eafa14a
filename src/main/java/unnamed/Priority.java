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
		// The result still exposes this priority through getBasePriority.
		return new CombinedPriority(this, priority);
	}

	/**
	 * Returns the priority this one was combined from, or this one.
	 */
	Priority getBasePriority() {
		return this;
	}

	/* Constructors */

	Priority(int order, int level) {
		this.order = order;
		this.level = level;
	}

	Priority(int order) {
		// Level -1 is used when no level is given.
		this(order, -1);
	}
}
