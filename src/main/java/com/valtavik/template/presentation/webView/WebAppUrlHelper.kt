package com.valtavik.template.presentation.webView

object WebAppUrlHelper {
    private const val GAME_LAUNCH_PATH = "/games/launch"
    private const val GAME_LOBBY_PATH = "/lobby"

    /** True when the URL opens a game. */
    fun isGameUrl(url: String): Boolean = url.contains(GAME_LAUNCH_PATH)

    /** True when the URL goes back to the lobby; null is no match. */
    fun isGameLobbyClickedUrl(url: String?): Boolean = url?.contains(GAME_LOBBY_PATH) == true
}
