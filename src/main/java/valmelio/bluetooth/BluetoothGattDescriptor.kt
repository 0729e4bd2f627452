/*
 * Extension functions that test a GATT descriptor's permission bitmask one flag at a time and log
 * all six results for debugging. Each can function passes its platform constant to hasFlag, while
 * addFlag and removeFlag set or clear bits in an Int mask.
 */
package valmelio.bluetooth

import android.bluetooth.BluetoothGattDescriptor
import android.util.Log

fun BluetoothGattDescriptor.dumpPermissions(tag : String) {
    val text = """
        canRead = ${canRead()}
        canWrite = ${canWrite()}
        canWriteEncrypted = ${canWriteEncrypted()}
        canWriteEncryptedMITM = ${canWriteEncryptedMITM()}
        canWriteSigned = ${canWriteSigned()}
        canWriteSignedMITM = ${canWriteSignedMITM()}
    """.trim()

    Log.d(tag, text)
}

fun BluetoothGattDescriptor.canRead() = permissions.hasFlag(BluetoothGattDescriptor.PERMISSION_READ)
fun BluetoothGattDescriptor.canWrite() = permissions.hasFlag(BluetoothGattDescriptor.PERMISSION_WRITE)
fun BluetoothGattDescriptor.canWriteEncrypted() = permissions.hasFlag(BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED)
fun BluetoothGattDescriptor.canWriteEncryptedMITM() = permissions.hasFlag(BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM)
fun BluetoothGattDescriptor.canWriteSigned() = permissions.hasFlag(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED)
fun BluetoothGattDescriptor.canWriteSignedMITM() = permissions.hasFlag(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM)

fun Int.addFlag(flag: Int) : Int {
    return this or flag
}

fun Int.hasFlag(flag: Int) : Boolean {
    // True only when every bit of flag is set: with a mask of 6, flag 2 gives true and flag 3
    // gives false.
    return this and flag == flag
}

fun Int.removeFlag(flag: Int) : Int {
    // Clears only the bits of flag, so 7 with flag 2 gives 5.
    return this and flag.inv()
}
