/*
 * Callback interface for status messages, configuration messages and the AnotherKickstartEvent
 * notice, each keyed by a service tag.
 */
package Kickstart3;

public interface KSEventListener {
    public void SystemStatusEvent(String ServiceTag, String Message);

    public void ConfigStatusEvent(String ServiceTag, String Messages[]);

    public void AnotherKickstartEvent(String ServiceTag);
}
