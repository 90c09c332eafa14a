/*
 * Empty final class; PhoneStatus creates one when it decodes a battery item.
 */
package unnamed;

public final class BatteryStatus
{
}
