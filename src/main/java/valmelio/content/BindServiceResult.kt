package valmelio.content

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/**
 * A data class for returning values of [Context.bindService]
 */
data class BindServiceResult (
        val name: ComponentName?,
        val service: IBinder?,
        val serviceConnection: ServiceConnection
)
