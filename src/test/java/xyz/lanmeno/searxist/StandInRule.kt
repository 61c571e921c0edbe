package xyz.lanmeno.searxist

import org.junit.rules.ExternalResource
import stubs.SearxStandIn

/**
 * Starts the stand-in server for one test and points the app's instance list at it.
 */
class StandInRule : ExternalResource() {
    lateinit var server: SearxStandIn

    override fun before() {
        server = SearxStandIn()
        System.setProperty("searxist.instances_url", "${server.url}/data/instances.json")
    }

    override fun after() {
        // Cleared so a later test can't reach this test's stopped server.
        System.clearProperty("searxist.instances_url")
        server.close()
    }
}
