// Stand-in for CrowdConnected SDK 2's outdoor (GEO) positioning module, as part 002 calls it.
package net.crowdconnected.android.geo

import net.crowdconnected.android.core.Module

class GeoModule : Module
