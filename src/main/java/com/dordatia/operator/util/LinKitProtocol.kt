package com.dordatia.operator.util

import java.nio.charset.StandardCharsets

/**
 * LinKIT frames as the gateway reads them: 0x50, a type byte, the content length (2 bytes, big
 * endian), the content, then 2 zero bytes (the same framing smart_link's LinKITPacket parses).
 *
 * An agent command is a line of text (ended by CRLF) whose frame type is the command's number
 * ([getAgentCommandType] reads it back from byte 1); the gateway answers with a frame of the same
 * type. Modbus pass-through frames carry [TYPE_MODBUS]. Session frames (report 0x00 and login
 * reply 0x02 from the gateway, login 0x01 and heartbeat 0x21 from the app) are the host's.
 * Reply markers: "OK", "ERROR ...", "Note ...", "File Already Existed", "System restart"
 * (reboot begins) and "System started" (reboot done).
 */
object LinKitProtocol {

    const val HEADER: Byte = 0x50

    // Agent command numbers (the frame type byte).
    const val TYPE_MGET_ALL = 0
    const val TYPE_RESET = 2
    const val TYPE_SAVE = 3
    const val TYPE_FACTORY = 4
    const val TYPE_SHOW = 6
    const val TYPE_SET = 7
    const val TYPE_GET = 8
    const val TYPE_GET_MODI = 9
    const val TYPE_MODH = 10
    const val TYPE_UPGRADE_TARGET = 11
    const val TYPE_UPGRADE_FILE = 12
    const val TYPE_UPGRADE_SIZE = 13
    const val TYPE_UPGRADE_BIN = 14
    const val TYPE_UPGRADE_DONE = 15
    const val TYPE_MQTT_RECONNECT = 16
    const val TYPE_MQTT_STATE = 17
    const val TYPE_UPGRADE_TRANS_END = 19
    const val TYPE_ACTIVATED = 20
    const val TYPE_B4E_STATUS = 21
    const val TYPE_INVERTER_MODEL = 22
    const val TYPE_GET_CONFIG_TABLE = 23
    const val TYPE_SET_CONFIG_TABLE = 24
    const val TYPE_GET_MS_INFO = 25
    const val TYPE_SET_MS_INFO = 26
    const val TYPE_LINK_STATUS = 27
    const val TYPE_QRY_INV_VERS = 28
    const val TYPE_SCAN_MODI = 29
    const val TYPE_UPGRADE_DATA = 30

    /** Modbus pass-through (":"-ASCII or RTU request in the content); replies come back as 0x40. */
    const val TYPE_MODBUS = 0x40

    /** Keys whose set and get have their own numbers (MQTT reconnect test and its state). */
    private const val KEY_MQTT_RECONNECT = "mqtt0.reconnect"
    private const val KEY_MQTT_STATE = "mqtt0.reconnSta"

    private const val CRLF = "\r\n"

    // ---------------------------------------------------------------- framing

    /** A frame of the given type around content. */
    @JvmStatic
    fun frame(type: Int, content: ByteArray?): ByteArray {
        val body = content ?: ByteArray(0)
        val ret = ByteArray(body.size + 6)
        ret[0] = HEADER
        ret[1] = type.toByte()
        ret[2] = ((body.size shr 8) and 0xFF).toByte()
        ret[3] = (body.size and 0xFF).toByte()
        body.copyInto(ret, 4)
        return ret
    }

    /** Frames content with the given type (e.g. 49 for the gateway's text channel). */
    @JvmStatic
    fun addType(content: ByteArray?, type: Byte): ByteArray = frame(type.toInt() and 0xFF, content)

    private fun textCommand(type: Int, text: String): ByteArray =
        frame(type, (text + CRLF).toByteArray(StandardCharsets.UTF_8))

    /** True when data starts with a frame header (at least the 6 bytes of an empty frame). */
    @JvmStatic
    fun haveUsefulPackage(data: ByteArray?): Boolean =
        data != null && data.size >= 6 && data[0] == HEADER

    /** The content length a frame announces, or -1 when data holds no header. */
    @JvmStatic
    fun getLength(data: ByteArray?): Int {
        if (data == null || data.size < 4 || data[0] != HEADER) return -1
        return ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
    }

    @JvmStatic
    fun byteMerger(first: ByteArray?, second: ByteArray?): ByteArray {
        val a = first ?: ByteArray(0)
        val b = second ?: ByteArray(0)
        val ret = ByteArray(a.size + b.size)
        a.copyInto(ret)
        b.copyInto(ret, a.size)
        return ret
    }

    /** The content of a frame; empty when data is not a whole frame. */
    @JvmStatic
    fun getDataContent(data: ByteArray?): ByteArray {
        val length = getLength(data)
        if (data == null || length < 0 || data.size < length + 4) return ByteArray(0)
        return data.copyOfRange(4, 4 + length)
    }

    @JvmStatic
    fun getDataContentString(data: ByteArray?): String = String(getDataContent(data), StandardCharsets.UTF_8)

    /** The content of a frame the gateway sent unasked (upgrade status, errors), or null. */
    @JvmStatic
    fun getAgentData(data: ByteArray?): ByteArray? {
        if (!haveUsefulPackage(data)) return null
        return getDataContent(data).takeIf { it.isNotEmpty() }
    }

    /** The command number of a frame (its type byte), or -1 when it is no frame. */
    @JvmStatic
    fun getAgentCommandType(command: ByteArray?): Int {
        if (command == null || command.size < 2 || command[0] != HEADER) return -1
        return command[1].toInt() and 0xFF
    }

    /** True for a Modbus pass-through frame; every other command frame is answered to receiveAgent. */
    @JvmStatic
    fun isModbusCommand(command: ByteArray?): Boolean = getAgentCommandType(command) == TYPE_MODBUS

    // ---------------------------------------------------------------- replies

    private fun text(data: ByteArray?): String = getDataContentString(data).trim()

    @JvmStatic
    fun isOkResponse(data: ByteArray?): Boolean = text(data).startsWith("OK")

    @JvmStatic
    fun isErrorResponse(data: ByteArray?): Boolean = text(data).startsWith("ERROR", ignoreCase = true)

    @JvmStatic
    fun isNoteResponse(data: ByteArray?): Boolean = text(data).startsWith("Note", ignoreCase = true)

    @JvmStatic
    fun isFileExistedResponse(data: ByteArray?): Boolean {
        val t = text(data)
        return t.contains("File Already Existed", ignoreCase = true) || t.contains("FILE EXISTED", ignoreCase = true)
    }

    /** "System restart": the gateway is going down to reboot. */
    @JvmStatic
    fun isStartRestart(data: ByteArray?): Boolean {
        val t = text(data)
        return t.contains("restart", ignoreCase = true) && !t.contains("started", ignoreCase = true)
    }

    /** "System started": the gateway is back after a reboot. */
    @JvmStatic
    fun isStarted(data: ByteArray?): Boolean = text(data).contains("started", ignoreCase = true)

    /** A register read answered by an inverter: "modi_res|modh_res <id> <state> <address> <hex data>". */
    @JvmStatic
    fun isQueryInverter(data: ByteArray?): Boolean = isGetmodih(data)

    @JvmStatic
    fun isGetmodih(data: ByteArray?): Boolean {
        val first = text(data).substringBefore(' ')
        return first == "modi_res" || first == "modh_res"
    }

    // ---------------------------------------------------------------- settings

    @JvmStatic
    fun getMgetAllCommand(): ByteArray = textCommand(TYPE_MGET_ALL, "mget all")

    @JvmStatic
    fun getShowCommand(): ByteArray = textCommand(TYPE_SHOW, "show")

    @JvmStatic
    fun getSaveCommand(): ByteArray = textCommand(TYPE_SAVE, "save")

    @JvmStatic
    fun getResetCommand(): ByteArray = textCommand(TYPE_RESET, "reset")

    @JvmStatic
    fun getFactoryCommand(): ByteArray = textCommand(TYPE_FACTORY, "factory")

    /** "set <key> <value>"; keyValue is "key value", e.g. "eth0.enabled Y". */
    @JvmStatic
    fun getSetCommand(keyValue: String?): ByteArray {
        val kv = (keyValue ?: "").trim()
        val type = if (kv.substringBefore(' ') == KEY_MQTT_RECONNECT) TYPE_MQTT_RECONNECT else TYPE_SET
        return textCommand(type, "set $kv")
    }

    /** "get <key>" or "get <key>.<attr>". */
    @JvmStatic
    fun getGetCommand(key: String?): ByteArray {
        val k = (key ?: "").trim()
        return textCommand(if (k == KEY_MQTT_STATE) TYPE_MQTT_STATE else TYPE_GET, "get $k")
    }

    @JvmStatic
    fun onCheckLinkStatus(): ByteArray = textCommand(TYPE_LINK_STATUS, "link_status")

    @JvmStatic
    fun getActivatedStatusCommand(): ByteArray = textCommand(TYPE_ACTIVATED, "activated")

    @JvmStatic
    fun getB4eStatusCommand(): ByteArray = textCommand(TYPE_B4E_STATUS, "b4estatus")

    @JvmStatic
    fun getInverterModelCommand(modbusId: String?): ByteArray = textCommand(TYPE_INVERTER_MODEL, "invmodel ${modbusId ?: ""}")

    @JvmStatic
    fun getConfigTable(): ByteArray = textCommand(TYPE_GET_CONFIG_TABLE, "g3getcfg")

    /** One chunk of the config table JSON: "g3savecfg <index> <total> <size> " then the bytes. */
    @JvmStatic
    fun setConfigTable(data: ByteArray?, index: Int, total: Int, size: Int): ByteArray =
        frame(TYPE_SET_CONFIG_TABLE, byteMerger("g3savecfg $index $total $size ".toByteArray(StandardCharsets.UTF_8), data))

    @JvmStatic
    fun getmsInfo(): ByteArray = textCommand(TYPE_GET_MS_INFO, "getmsinfo")

    @JvmStatic
    fun changeStationDetail(json: String?): ByteArray = textCommand(TYPE_SET_MS_INFO, "setmsinfo ${json ?: "{}"}")

    // ---------------------------------------------------------------- registers through the gateway

    /** Read input registers: "modi <id> <address> <count>" (address and count in decimal). */
    @JvmStatic
    fun getGetModi(modbusId: String?, address: String?, count: String?): ByteArray =
        textCommand(TYPE_GET_MODI, "modi $modbusId $address $count")

    /** Probe an ID of the G2 scan: its input register 0, answered as a scan read (then "invmodel"). */
    @JvmStatic
    fun getGetModi(modbusId: Int): ByteArray = textCommand(TYPE_SCAN_MODI, "modi $modbusId 0 1")

    /** Read holding registers: "modh <id> <address> <count>". */
    @JvmStatic
    fun getGetModh(modbusId: String?, address: String?, count: String?): ByteArray =
        textCommand(TYPE_MODH, "modh $modbusId $address $count")

    /** Write holding registers: "msetmodh <id> <address> <count> <hex value>". */
    @JvmStatic
    fun getSetModh(modbusId: String?, address: String?, count: String?, value: String?): ByteArray =
        textCommand(TYPE_MODH, "msetmodh $modbusId $address $count $value")

    /** Scan read of one ID: "modi <id> <address> <count> <function code>". */
    @JvmStatic
    fun getModiModel(modbusId: Int, address: Int, count: Int, function: Int): ByteArray =
        textCommand(TYPE_SCAN_MODI, "modi $modbusId $address $count $function")

    // ---------------------------------------------------------------- firmware

    /** "ugE <size>": a LinKIT firmware of size bytes follows. */
    @JvmStatic
    fun getLinkitUpgradeStep1(size: Int): ByteArray = textCommand(TYPE_UPGRADE_SIZE, "ugE $size")

    /** "bin <size> <index> <CRC16 as 4 uppercase hex> " then the chunk's bytes. */
    @JvmStatic
    fun getLinkitUpgradeBin(size: Int, index: Int, data: ByteArray?): ByteArray {
        val bytes = data ?: ByteArray(0)
        val crc = String.format("%04X", com.dordatia.operator.common.Crc16Until.getCrc3(bytes))
        return frame(TYPE_UPGRADE_BIN, byteMerger("bin $size $index $crc ".toByteArray(StandardCharsets.UTF_8), bytes))
    }

    /** "ugD": the LinKIT firmware is complete, install it. */
    @JvmStatic
    fun getLinkitUpgradeEnd(): ByteArray = textCommand(TYPE_UPGRADE_DONE, "ugD")

    /** "ug <module> <file name> <crc32> <length> <product code> <parameter>". */
    @JvmStatic
    fun getMyLinkitUpgradeStep1cnm(target: String?): ByteArray = textCommand(TYPE_UPGRADE_TARGET, "ug ${target ?: ""}")

    /** The brief of one file frame: "file <length> <index> <CRC16 as 4 lowercase hex>". */
    @JvmStatic
    fun getMyFileLinkitUpgradeBin(size: Int, index: Int, data: ByteArray?): ByteArray {
        val crc = String.format("%04x", com.dordatia.operator.common.Crc16Until.getCrc3(data ?: ByteArray(0)))
        return textCommand(TYPE_UPGRADE_FILE, "file $size $index $crc")
    }

    /** The bytes of one file frame, sent after its brief was answered OK. */
    @JvmStatic
    fun onSendLinkitFirmware(data: ByteArray?): ByteArray = frame(TYPE_UPGRADE_DATA, data)

    /** Same frame as [onSendLinkitFirmware]: the reply to it is matched against this. */
    @JvmStatic
    fun onSendB4EFirmware(data: ByteArray?): ByteArray = onSendLinkitFirmware(data)

    /** "ugFileTransEnd": every file frame is on the gateway. */
    @JvmStatic
    fun onSendLinkitEndFirmware(): ByteArray = textCommand(TYPE_UPGRADE_TRANS_END, "ugFileTransEnd")

    /** "qryInvModVers": id,version,model,... of each inverter, then "toBeContinue" or "transEnd". */
    @JvmStatic
    fun getQryInvModVersCommand(): ByteArray = textCommand(TYPE_QRY_INV_VERS, "qryInvModVers")

    @JvmStatic
    fun getLinkitQryInvModVersCommand(): ByteArray = getQryInvModVersCommand()
}
