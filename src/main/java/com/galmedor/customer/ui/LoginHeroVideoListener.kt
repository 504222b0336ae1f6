/*
 * Plays a bundled raw video on a TextureView once its surface exists, muted and looping, and keeps
 * it scaled to fill the view through applyCenterCrop. The player is created when the surface
 * becomes available and is rescaled when either the view or the video changes size. It is released
 * when the surface is destroyed, which also clears mediaPlayer.
 */
package com.galmedor.customer.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import com.galmedor.customer.R

/** TextureView callback that prepares and starts the login-logo video, muted, center-cropped and looped. */
class LoginHeroVideoListener(
    private val context: Context,
    private val textureView: TextureView,
) : TextureView.SurfaceTextureListener {
    /**
     * Stays null until a surface is available and is set back to null on destruction; the size
     * callback skips scaling while it is null.
     */
    var mediaPlayer: MediaPlayer? = null

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // runCatching swallows any failure while opening or configuring the player, so the view
        // shows no video instead of crashing.
        runCatching {
            val player = MediaPlayer()
            // The player is stored before setup so that onSurfaceTextureDestroyed can release it
            // even if a later step throws.
            mediaPlayer = player
            val afd = context.resources.openRawResourceFd(R.raw.login_logo)
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The descriptor can be closed once setDataSource has returned; the offset and length
            // select the resource's slice of the package file.
            afd.close()
            player.setSurface(Surface(surface))
            player.isLooping = true
            player.setVolume(0f, 0f)
            // Recomputes the crop if the stream reports new dimensions after preparation.
            player.setOnVideoSizeChangedListener { _, videoWidth, videoHeight ->
                applyCenterCrop(textureView, videoWidth, videoHeight)
            }
            player.setOnPreparedListener { mp ->
                applyCenterCrop(textureView, mp.videoWidth, mp.videoHeight)
                mp.start()
            }
            // Preparation runs asynchronously, and playback begins only in the prepared listener
            // above.
            player.prepareAsync()
        }
    }

    /**
     * Re-crops using the current video dimensions when the view is resized; the width and height
     * arguments are not used.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        mediaPlayer?.let { applyCenterCrop(textureView, it.videoWidth, it.videoHeight) }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        mediaPlayer?.release()
        mediaPlayer = null
        // Returning true tells the TextureView it may release the SurfaceTexture, and the player
        // was released just before.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
