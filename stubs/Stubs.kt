package com.mireto.companion.stubs

/**
 * The phone's stand-ins, each mounted on [StubServer] under the host the app's code names.
 * [start] starts the server and mounts them once; [reset] gives every stand-in its first state
 * (no accounts, no points, nothing synced, the standard catalogue and release, the standard pages).
 */
object Stubs {
    val accounts = Accounts()
    val pages = Pages()
    val sync = SyncService(accounts)
    val catalogue = ModelCatalogue()
    val updates = UpdateService()
    val invites = InviteServiceStandIn(accounts)
    val relay = RelayStub(accounts)
    private var mounted = false

    @Synchronized
    fun start(): Stubs {
        StubServer.start()
        if (mounted) return this
        mounted = true
        StubServer.mount("api.brightdesk.example", "/v1/balance") { accounts.balance(it) }
        StubServer.mount("api.brightdesk.example", "/", CloudLlm(accounts))
        SignInService.hosts.forEach { StubServer.mount(it, "/", SignInService(accounts)) }
        OwnKeyProviders.hosts.forEach { StubServer.mount(it, "/", OwnKeyProviders()) }
        StubServer.mount(Pages.HOST, "/", pages)
        StubServer.mount("api.nimbus.example", "/", CloudToolsService(accounts, pages))
        StubServer.mount(SyncService.HOST, SyncService.PREFIX, sync)
        StubServer.mount(ModelCatalogue.HOST, "/", catalogue)
        StubServer.mount(UpdateService.HOST, UpdateService.PREFIX, updates)
        StubServer.mount(InviteServiceStandIn.HOST, "/", invites)
        StubServer.mount(DictationService.HOST, "/", DictationService(accounts))
        StubServer.mount(LiveVoiceService.HOST, "/", LiveVoiceService(accounts))
        StubServer.mount("api.voice-service.example", "/typesafe/", JudgeService(accounts, unpaid = 409))
        StubServer.mount("api.mireto.com", "/typesafe/", JudgeService(accounts, unpaid = 402))
        StubServer.mount("api.mireto.com", "/", SpeechService(accounts))
        StubServer.mount(RelayStub.HOST, "/", relay)
        return this
    }

    @Synchronized
    fun reset() {
        accounts.reset()
        pages.reset()
        sync.reset()
        catalogue.reset()
        updates.reset()
        invites.reset()
        relay.reset()
    }
}
