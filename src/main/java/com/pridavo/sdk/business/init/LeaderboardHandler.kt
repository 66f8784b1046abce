/*
 * Serves leaderboard requests on the event bus and keeps the paging state between them. QueryInit
 * stores the options and resets the rank window. Each Query sends the rank at one end of that
 * window, and onQueryResult widens the window to cover the rows returned. Score, Query and
 * UserUpdate all POST with the token flag; the two callback handlers answer their request id on
 * the bus, while Score answers nothing.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.Stardust_DataLbQuery
import com.pridavo.sdk.Stardust_LbQueryInitOptions
import com.pridavo.sdk.Stardust_LbUserUpdateOptions
import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.event.CallbackHandler
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.getArray
import com.pridavo.sdk.common.util.getJson
import com.pridavo.sdk.common.util.getObject
import kotlinx.serialization.builtins.ListSerializer

/**
 * The leaderboard, kept by the server. QueryInit sets the page size and how many rows above the
 * user the first page starts (-1: from the top); Query pages through the board, up for the page
 * above the rows handed out so far, otherwise the page below. Score and UserUpdate send the user's
 * score and profile. All wait for Login; every method runs on the main thread.
 */
internal class LeaderboardHandler : HandlerProvider {

    /**
     * callQuery reads this with !!, so a Query needs a QueryInit to have run first.
     */
    private var options: Stardust_LbQueryInitOptions? = null

    /**
     * Ranks of the first and last row handed out since QueryInit, 0 before any.
     */
    private var firstRank = 0
    private var lastRank = 0

    /**
     * Query lists both Login and QueryInit because it depends on the stored options. QueryInit has
     * no event list of its own.
     */
    override fun getHandlers(): List<EventHandler<*, *>> =
        listOf(
            ReceiverHandler(EventType.LeaderboardQueryInit.ordinal, ::onQueryInit),
            ReceiverHandler(EventType.LeaderboardScore.ordinal, ::onScore)
                .withEvents(EventType.Login.ordinal),
            CallbackHandler(EventType.LeaderboardQuery.ordinal, ::callQuery)
                .withEvents(EventType.Login.ordinal, EventType.LeaderboardQueryInit.ordinal),
            CallbackHandler(EventType.LeaderboardUserUpdate.ordinal, ::callUserUpdate)
                .withEvents(EventType.Login.ordinal)
        )

    private fun onQueryInit(eventId: Int, queryOptions: Stardust_LbQueryInitOptions, context: EventHandlerContext) {
        options = queryOptions
        // A new QueryInit restarts paging, so the next Query sends rank 0.
        firstRank = 0
        lastRank = 0
    }

    /**
     * Only the score is sent, and the empty callback drops the server's answer.
     */
    private fun onScore(eventId: Int, score: Int, context: EventHandlerContext) {
        // No reply: a failed send is only reported by ApiRequest.
        ApiRequest.request(
            HttpRequest("POST", SdkCore.buildUrl(SCORE_PATH)), mapOf("score" to score), ApiRequest.FLAG_TOKEN
        ) { _, _, _ -> }
    }

    /**
     * Answers (1, Success, rows) in rank order, or (0, Fail, empty list) when the request failed.
     */
    private fun callQuery(
        requestId: Int,
        query: Pair<Stardust_LbQueryInitOptions.Type, Boolean>,
        context: EventHandlerContext
    ) {
        val queryOptions = options!!
        val (type, up) = query
        // Example: after rows ranked 11 to 20 have been handed out, an up query sends rank 11 and
        // a down query sends rank 20.
        val data = mapOf(
            "type" to type.name,
            "size" to queryOptions.size,
            "before" to queryOptions.numOfBeforeUser,
            "up" to if (up) 1 else 0,
            // The rank to page from; 0 asks for the first page.
            "rank" to if (up) firstRank else lastRank
        )
        ApiRequest.request(HttpRequest("POST", SdkCore.buildUrl(QUERY_PATH)), data, ApiRequest.FLAG_TOKEN) { error, result, _ ->
            val list = result?.toJsonObject()?.getObject("content")?.getArray("list")
            // A transport error, a missing body or a missing content.list each count as a failure.
            val rows = if (error != null || list == null) {
                null
            } else {
                // Rows stay in the order the server sent them.
                getJson().decodeFromJsonElement(ListSerializer(Stardust_DataLbQuery.serializer()), list)
            }
            // The ranks are read and changed on the main thread, so the result is handled there.
            Dispatcher.runOnMainThread { onQueryResult(requestId, rows) }
        }
    }

    private fun onQueryResult(requestId: Int, rows: List<Stardust_DataLbQuery>?) {
        if (rows == null) {
            GlobalEventHub.postCallback(requestId, 0, ResultCode.Fail.ordinal, emptyList<Stardust_DataLbQuery>())
            return
        }
        // An empty page leaves the window unchanged, so repeating the query asks from the same
        // rank again.
        if (rows.isNotEmpty()) {
            // The window only grows: firstRank keeps the lowest rank seen and lastRank the
            // highest. Example: with a window of 11..20, an up page of 1..10 makes it 1..20.
            if (firstRank == 0 || rows.first().rank < firstRank) {
                firstRank = rows.first().rank
            }
            if (rows.last().rank > lastRank) {
                lastRank = rows.last().rank
            }
        }
        GlobalEventHub.postCallback(requestId, 1, ResultCode.Success.ordinal, rows)
    }

    /**
     * Sends only the fields the options hold; answers 1 or 0 with no data.
     */
    private fun callUserUpdate(requestId: Int, update: Stardust_LbUserUpdateOptions, context: EventHandlerContext) {
        // An update with no field set still posts, with an empty map.
        val data = mutableMapOf<String, Any?>()
        if (update.hasName()) data["name"] = update.name
        if (update.hasPhoto()) data["photo"] = update.photo
        if (update.hasCountry()) data["country"] = update.country
        ApiRequest.request(HttpRequest("POST", SdkCore.buildUrl(USER_PATH)), data, ApiRequest.FLAG_TOKEN) { error, _, _ ->
            if (error == null) {
                GlobalEventHub.postCallback(requestId, 1, ResultCode.Success.ordinal, null)
            } else {
                GlobalEventHub.postCallback(requestId, 0, ResultCode.Fail.ordinal, null)
            }
        }
    }

    companion object {
        /**
         * Paths under the SDK's base URL, joined by SdkCore.buildUrl.
         */
        const val QUERY_PATH = "/sdk/api/lb/query"
        const val SCORE_PATH = "/sdk/api/lb/score"
        const val USER_PATH = "/sdk/api/lb/user"
    }
}
