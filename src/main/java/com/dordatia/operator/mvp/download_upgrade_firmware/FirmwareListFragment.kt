/*
 * Firmware list that loads its entries through the view model's user firmware query, passing the
 * template id, hardware model and module on unchanged.
 */
package com.dordatia.operator.mvp.download_upgrade_firmware

class FirmwareListFragment : BaseFirmwareListFragment() {


    override fun FirmwareViewModel.getFirmwareListInfo(templateId:String?,hardwareModel:String?,module:String?) {
        getUserFirmwareListInfo(templateId,hardwareModel,module)
    }

    companion object {
        fun newInstance() = FirmwareListFragment()

    }
}
