package unnamed;

public interface Sizeable {
   int size();
}
