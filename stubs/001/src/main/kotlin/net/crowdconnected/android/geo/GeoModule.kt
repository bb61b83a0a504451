// Stand-in for CrowdConnected SDK 1's outdoor (GEO) positioning module, as part 001 calls it.
package net.crowdconnected.android.geo

import net.crowdconnected.android.core.Module

class GeoModule : Module
