/*
 * Empty marker interface: it declares nothing, so implementing it adds no methods.
 */
package unnamed;

public interface SendableMarker {
}
