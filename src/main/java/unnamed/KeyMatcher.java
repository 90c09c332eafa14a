package unnamed;

public interface KeyMatcher {
   boolean matches(Object key);
}
