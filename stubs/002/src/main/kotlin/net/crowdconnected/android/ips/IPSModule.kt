// Stand-in for CrowdConnected SDK 2's indoor positioning module, as part 002 calls it.
package net.crowdconnected.android.ips

import net.crowdconnected.android.core.Module

class IPSModule : Module
