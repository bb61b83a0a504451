// Stand-in for CrowdConnected SDK 1's indoor positioning module, as part 001 calls it.
package net.crowdconnected.android.ips

import net.crowdconnected.android.core.Module

class IPSModule : Module
