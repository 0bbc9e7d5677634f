// Stand-in for the server API.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {}
