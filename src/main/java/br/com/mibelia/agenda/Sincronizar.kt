/*
 * Background sync for the agenda: when a token is stored, it fetches the event list over RPC,
 * replaces the stored events and reschedules alarms. agendar queues it hourly as unique periodic
 * work. The errors "bloqueado" and "sessao_invalida" clear the store and reschedule alarms; any
 * other failure asks WorkManager to retry.
 */
package br.com.mibelia.agenda

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sincroniza a agenda em segundo plano (a cada 1h).
 * Sem token: não consulta.
 */
class Sincronizar(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val store = Store(applicationContext)
        // With no token, returning success skips the query but keeps the periodic schedule.
        val token = store.token ?: return Result.success()
        return try {
            // A non-array reply fails this cast and ends in retry below.
            val arr = Api.rpc("agenda_eventos_listar", JSONObject().put("p_token", token)) as JSONArray
            val lista = mutableListOf<Evento>()
            for (i in 0 until arr.length()) lista.add(Evento.from(arr.getJSONObject(i)))
            store.eventos = lista
            Alarmes.reagendar(applicationContext)
            Result.success()
        } catch (e: ErroApi) {
            if (e.codigo == "bloqueado" || e.codigo == "sessao_invalida") {
                // Success rather than retry, so WorkManager does not rerun with a rejected
                // session.
                store.limpar(); Alarmes.reagendar(applicationContext); Result.success()
            } else Result.retry()
        } catch (e: Exception) {
            Result.retry()   // outras falhas: tenta de novo
        }
    }

    companion object {
        fun agendar(ctx: Context) {
            val req = PeriodicWorkRequest.Builder(Sincronizar::class.java, 1, TimeUnit.HOURS).build()
            // KEEP leaves already queued "sincronizar" work in place, so repeated calls do not
            // restart its hourly timer.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "sincronizar", ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }
}
