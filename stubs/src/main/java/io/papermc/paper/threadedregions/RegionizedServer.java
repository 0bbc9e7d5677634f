// Stand-in for the server API: Folia's class, whose presence marks Folia.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {}
