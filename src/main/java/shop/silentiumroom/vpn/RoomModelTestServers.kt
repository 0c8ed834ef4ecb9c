/*
 * Measures candidate servers, given as (guid, name) pairs, after setting up the core environment,
 * and updates the progress text for the UI after each batch. Latencies are added to testedServers,
 * and when a callback is given the fastest responding server is reported in the message and passed
 * to it.
 */
package shop.silentiumroom.vpn

import android.app.Application

import com.v2ray.ang.util.Utils

import go.Seq

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import libv2ray.Libv2ray

internal suspend fun RoomModel.runServerTests(
    candidates: List<Pair<String, String>>,
    onSelected: ((String) -> Unit)?,
) {
    if (candidates.isEmpty()) return
    val context = getApplication<Application>()
    testProgress = "Проверяем серверы 0 из ${candidates.size}"
    notifyUi()
    try {
        withContext(Dispatchers.IO) {
            Seq.setContext(context)
            Libv2ray.initCoreEnv(Utils.userAssetPath(context), Utils.getDeviceIdForXUDPBaseKey())
        }
        val results = mutableMapOf<String, Long>()
        // The IO pool is capped at 8 concurrent measurements, the same as the batch size.
        val limitedParallel = Dispatchers.IO.limitedParallelism(8)
        var tested = 0
        // Servers are measured in batches of 8; a failed measurement counts as -1.
        candidates.chunked(8).forEach { batch ->
            val batchResults = coroutineScope {
                batch.map { (guid, _) ->
                    async(limitedParallel) {
                        guid to try {
                            measureServer(context, guid)
                        } catch (e: Exception) {
                            // Cancellation is rethrown so that cancelling the caller stops the
                            // test instead of recording -1.
                            if (e is CancellationException) throw e
                            -1L
                        }
                    }
                }.awaitAll()
            }
            results.putAll(batchResults)
            tested += batch.size
            testProgress = "Проверяем серверы $tested из ${candidates.size}"
            notifyUi()
        }
        // Earlier results for other servers are kept, and a retested guid gets its new value.
        testedServers = testedServers + results
        if (onSelected == null) return
        // Only non-negative results count, so a=120, b=-1, c=80 selects c.
        val best = candidates
            .filter { (results[it.first] ?: -1L) >= 0L }
            .minByOrNull { (guid, _) -> results.getValue(guid) }
        if (best == null) {
            message = "Ни один сервер не ответил на проверку. Можно выбрать сервер вручную."
            return
        }
        message = "Выбран ${best.second} · ${results.getValue(best.first)} мс"
        onSelected(best.first)
    } finally {
        // Runs on every exit, including the early returns and exceptions, so the progress text
        // never stays set.
        testProgress = null
    }
}
