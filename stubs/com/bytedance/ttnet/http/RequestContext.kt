// Stand-in for the outside network library: only what this module calls.
package com.bytedance.ttnet.http

/** Per-request options. throttle_net_speed: bytes per second, 0 for none. */
class RequestContext {
    var throttle_net_speed = 0L
}
