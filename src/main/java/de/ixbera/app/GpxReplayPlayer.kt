package de.ixbera.app

/**
 * Echtzeit-Spieler: emittiert Samples mit Original-Δt (÷Tempo).
 * Stop beendet das Queuen: bereits geplante Schritte laufen ins Leere.
 */
class GpxReplayPlayer(
    private val samples: List<Sample>,
    private val emit: (Sample) -> Unit,
    private val schedule: (Long, () -> Unit) -> Unit,
) {
    var onProgress: ((Int, Int) -> Unit)? = null
    private var tempo = 1
    private var index = 0
    private var playing = false
    private var chain = 0
    val total = samples.size
    fun currentIndex() = index

    /**
     * Clamped to at least 1 so the delay division in step never divides by zero.
     */
    fun setTempo(factor: Int) { tempo = factor.coerceAtLeast(1) }

    fun play() {
        if (playing || samples.isEmpty()) return
        playing = true
        chain++
        step()
    }

    fun pause() { playing = false }

    fun stop() { playing = false; index = 0; onProgress?.invoke(0, total) }

    private fun step() {
        if (!playing || index >= samples.size) { playing = false; return }
        val sample = samples[index]
        val myChain = chain
        // The first sample goes out at once, and later delays are the original gap divided by
        // tempo, for example 3000 ms at tempo 2 gives 1500 ms.
        val delay = if (index == 0) 0L
        else (samples[index].tOffsetMs - samples[index - 1].tOffsetMs) / tempo
        schedule(delay) {
            // A callback that was already scheduled before pause or stop still fires but does
            // nothing, also when play has started a new chain since.
            if (!playing || myChain != chain) return@schedule
            emit(sample)
            index++
            onProgress?.invoke(index, total)
            step()
        }
    }
}
