/*
 * Holds process-wide state for the connected device, mapping the register0x0000 reading to one of
 * the CPS_TYPE codes. autoModel must be called with that reading, plus the 0x290B and 0x2b1b
 * values when a device needs them, before currentlyConnectedModel means anything; until then it is
 * UNKNOWN and currentlyConnected0000 is null. Both have private setters, so only autoModel changes
 * them.
 */
package com.dordatia.operator.smart_link.ui.inv

object ModelManager {
    /**
     * Integer.MIN_VALUE lies outside every type code below, so it cannot collide with a real
     * model.
     */
    const val UNKNOWN = Integer.MIN_VALUE

    var currentlyConnectedModel: Int = UNKNOWN
        private set
    var currentlyConnected0000: Int? = null
        private set

    const val CPS_TYPE_20KWG2 = 1
    const val CPS_TYPE_60KW_OLD_MCU = 2
    const val CPS_TYPE_30KW_STORAGE = 3
    const val CPS_TYPE_60KW_NEW_MCU = 4
    const val CPS_TYPE_100KW_INVERTER = 5
    const val CPS_TYPE_25KW_INVERTER = 6
    const val CPS_TYPE_125KW_STORAGE = 7
    const val CPS_TYPE_136KW_INVERTER = 8
    const val CPS_TYPE_250KW_INVERTER = 9
    const val CPS_TYPE_SCA_100KW_INVERTER = 10
    const val CPS_TYPE_25KW_CN_INVERTER = 11

    const val CPS_TYPE_SCA_100KW_PGCI_INVERTER = 161

    const val CPS_TYPE_HPC_100HL_HYUNDAI_INVERTER = 162
    const val CPS_TYPE_25KW_CN_PGCI_INVERTER = 177

    var modelString: String? = null

    /**
     * Records the raw value first, then resolves the model; any unlisted value yields UNKNOWN, and
     * each call overwrites the previous result.
     */
    fun autoModel(register0x0000: Int, register0x290B: Int? = null, register0x2b1b: Int? = null) {
        currentlyConnected0000 = register0x0000
        currentlyConnectedModel = when(register0x0000) {
            16433 -> CPS_TYPE_20KWG2

            16434 -> CPS_TYPE_60KW_OLD_MCU

            16435 -> CPS_TYPE_30KW_STORAGE //30kw

            16436 ->CPS_TYPE_60KW_NEW_MCU

            16437 -> CPS_TYPE_100KW_INVERTER

            16438 -> CPS_TYPE_25KW_INVERTER

            // A 0x2b1b value of 1 selects the PGCI variant; null or any other value gives
            // CPS_TYPE_25KW_CN_INVERTER.
            16443 -> {
                when (register0x2b1b) {
                    1 -> CPS_TYPE_25KW_CN_PGCI_INVERTER
                    else -> CPS_TYPE_25KW_CN_INVERTER
                }
            }

            16439 -> CPS_TYPE_125KW_STORAGE


            16440 -> {
                when (register0x290B) {
                    // When 0x290B is missing, 5780 or 5990, the result is the 136 kW type
                    // regardless of 0x2b1b; e.g. 16440 with 0x290B = 6000 and 0x2b1b = 111
                    // resolves to CPS_TYPE_SCA_100KW_PGCI_INVERTER.
                    null, 5780, 5990 -> CPS_TYPE_136KW_INVERTER
                    else -> {
                        when (register0x2b1b) {

                            111 -> CPS_TYPE_SCA_100KW_PGCI_INVERTER

                            1, 101, 10, 110 -> CPS_TYPE_HPC_100HL_HYUNDAI_INVERTER

                            else -> CPS_TYPE_SCA_100KW_INVERTER
                        }
                    }
                }

            }

            16441 -> {
                when (register0x2b1b) {

                    1, 101, 10, 110 -> CPS_TYPE_HPC_100HL_HYUNDAI_INVERTER

                    else ->  CPS_TYPE_250KW_INVERTER

                }
            }

            else ->{
                 UNKNOWN
            }
        }
    }
}
