package unnamed;

public final class SupportModule extends Screen {
}
