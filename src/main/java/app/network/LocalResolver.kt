/*
 * Answers DNS queries for the sing-box mobile bridge on the network returned by
 * BoundNetworkSource.awaitNetwork(), so that lookups are resolved on that network. Each call
 * blocks its caller with runBlocking until the platform resolver has called back, and every
 * outcome is reported through the ExchangeContext as a success, an rcode or an errno. exchange
 * forwards raw DNS wire messages, while lookup resolves a host name into newline-separated address
 * strings and falls back to Network.getAllByName below Android Q.
 */
package app.network

import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import android.system.ErrnoException
import app.bridge.resumeWithException
import io.nekohasekai.mobile.ExchangeContext
import io.nekohasekai.mobile.LocalDNSTransport
import java.net.InetAddress
import java.net.UnknownHostException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.runBlocking

object LocalResolver : LocalDNSTransport {
    /**
     * Resolver callbacks run on IO pool threads rather than on the thread parked in runBlocking,
     * so they can resume the suspended continuation without waiting on that thread.
     */
    private val executor = Dispatchers.IO.asExecutor()

    /**
     * True from API 29, the level at which android.net.DnsResolver and its rawQuery are available.
     */
    override fun raw(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        runBlocking {
            val network = BoundNetworkSource.awaitNetwork()
            // Suspends until exactly one resolver callback resumes the continuation, so the outer
            // runBlocking returns only after the context has received an answer or an error.
            suspendCoroutine<Unit> { continuation ->
                val signal = CancellationSignal()
                // Cancelling the exchange context cancels the in-flight platform query through the
                // shared CancellationSignal.
                ctx.onCancel(signal::cancel)
                val callback = object : DnsResolver.Callback<ByteArray> {
                    override fun onAnswer(answer: ByteArray, rcode: Int) {
                        // An rcode of 0 means NOERROR. Any other rcode, for example 3, is handed
                        // back unchanged instead of the answer bytes.
                        if (rcode == 0) {
                            ctx.rawSuccess(answer)
                        } else {
                            ctx.errorCode(rcode)
                        }
                        continuation.resume(Unit)
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        // Errno-backed failures are reported as a code and complete normally. Any
                        // other DnsException is passed to resumeWithException, so it propagates
                        // out of runBlocking to the caller.
                        when (val cause = error.cause) {
                            is ErrnoException -> {
                                ctx.errnoCode(cause.errno)
                                continuation.resume(Unit)
                            }

                            else -> continuation.resumeWithException(error)
                        }
                    }
                }
                DnsResolver.getInstance()
                    .rawQuery(
                        network,
                        message,
                        DnsResolver.FLAG_NO_RETRY,
                        executor,
                        signal,
                        callback,
                    )
            }
        }
    }

    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        runBlocking {
            val boundNetwork: Network = BoundNetworkSource.awaitNetwork()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                suspendCoroutine<Unit> { continuation ->
                    val signal = CancellationSignal()
                    ctx.onCancel(signal::cancel)
                    val callback = object : DnsResolver.Callback<Collection<InetAddress?>> {
                        override fun onAnswer(answer: Collection<InetAddress?>, rcode: Int) {
                            if (rcode == 0) {
                                ctx.success(answer.mapNotNull { it?.hostAddress }.joinToString("\n"))
                            } else {
                                ctx.errorCode(rcode)
                            }
                            continuation.resume(Unit)
                        }

                        override fun onError(error: DnsResolver.DnsException) {
                            when (val cause = error.cause) {
                                is ErrnoException -> {
                                    ctx.errnoCode(cause.errno)
                                    continuation.resume(Unit)
                                }

                                else -> continuation.resumeWithException(error)
                            }
                        }
                    }
                    // The "4" test runs first. For example, "tcp4" selects A and "udp6" selects
                    // AAAA, while a string containing neither, such as "ip", yields null and
                    // queries both families.
                    val type = when {
                        network.contains("4") -> DnsResolver.TYPE_A
                        network.contains("6") -> DnsResolver.TYPE_AAAA
                        else -> null
                    }
                    if (type != null) {
                        DnsResolver.getInstance()
                            .query(
                                boundNetwork,
                                domain,
                                type,
                                DnsResolver.FLAG_NO_RETRY,
                                executor,
                                signal,
                                callback,
                            )
                    } else {
                        // The query overload without a type asks for both A and AAAA records.
                        DnsResolver.getInstance().query(
                            boundNetwork,
                            domain,
                            DnsResolver.FLAG_NO_RETRY,
                            executor,
                            signal,
                            callback
                        )
                    }
                }
            } else {
                // Before API 29 only the blocking Network.getAllByName is used. It cannot be
                // cancelled, and it reports every UnknownHostException as rcode 3.
                val answer = try {
                    boundNetwork.getAllByName(domain)
                } catch (e: UnknownHostException) {
                    ctx.errorCode(3) // NXDOMAIN
                    return@runBlocking
                }
                ctx.success(answer.mapNotNull { it.hostAddress }.joinToString("\n"))
            }
        }
    }
}
