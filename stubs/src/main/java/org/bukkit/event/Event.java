// Stand-in for the Paper server API: the base of events.
package org.bukkit.event;

public abstract class Event {
}
