/*
 * Picks the list of grid standards an inverter may use by matching the 0x0000 value against the
 * model entries in the regulations loaded through PowerGridRegulationsDataSource.
 * getCurrentInverterGridList narrows the search from model to 290B entry to dip-switch value, and
 * at the end returns either the super or the normal list. When a sub-device cannot be matched, it
 * falls back to the model's error290B lists. save passes new regulation JSON straight to the data
 * source.
 */
package com.dordatia.operator.mvp.data.repository.local_repository

import com.dordatia.operator.mvp.data.datasource.local_datasource.PowerGridRegulationsDataSource
import com.dordatia.operator.mvp.data.model.Grid
import com.dordatia.operator.mvp.data.model.GridInfoBean
import com.dordatia.operator.mvp.data.model.ModelAnaly
import java.lang.ref.SoftReference

object PowerGridRegulationsRepository {

    private val regulations : SoftReference<GridInfoBean>? =null;

    /**
     * Returns null when valueOf0x0000 is null, the regulations are unavailable or no deviceModel
     * matches it ignoring case. A model whose subDevice is not true returns gridArray with its
     * null entries dropped.
     */
    fun getCurrentInverterGridList(valueOf0x0000 :String?,valueOf0x290b:String?,valueOf0x2b1b:String?,isSuper:Boolean):List<Grid>?{
        return valueOf0x0000?.let{
            getRegulations().get()?.modelAnaly?.firstOrNull {
                it?.deviceModel.equals(valueOf0x0000,true)
            }?.let {modelAnaly->
                if(modelAnaly.subDevice == true){
                    if(valueOf0x290b!=null && valueOf0x290b.isNotBlank()){
                        modelAnaly.array290B?.forEach {
                            if(it != null && it.value.equals(valueOf0x290b,true)){
                                //细分型号需匹配拨码开关值
                                if(it.subdivision == true){
                                    // A 0x2b1b value that is null or not an integer, such as "A1",
                                    // ends the whole search at once with the error290B lists
                                    // instead of trying later 290B entries.
                                    val int2b1b = valueOf0x2b1b?.toIntOrNull()?:return noModel(isSuper,modelAnaly)
                                    // If no dip switch equals the parsed 0x2b1b value, only this
                                    // entry is skipped and the loop goes on; when no later entry
                                    // matches, the result comes from noModel.
                                    it.dipSwitchValue?.firstOrNull { dip-> dip?.value == int2b1b }?: return@forEach

                                    if(isSuper){
                                        return it.gridInfos?.supreGrid?.mapNotNull { it }
                                    }else{
                                        return it.gridInfos?.nomalGrid?.mapNotNull { it }
                                    }

                                }else{
                                    if(isSuper){
                                        return it.gridInfos?.supreGrid?.mapNotNull { it }
                                    }else{
                                        return it.gridInfos?.nomalGrid?.mapNotNull { it }
                                    }

                                }
                            }
                        }
                    }
                    noModel(isSuper,modelAnaly)
                }else{
                    modelAnaly.gridArray?.mapNotNull { it }
                }
            }
        }

    }

    fun save(gridJson : String?){
        PowerGridRegulationsDataSource.save(gridJson)
    }

    /**
     * Wraps the regulations from the data source in a SoftReference. If its get() returns null,
     * getCurrentInverterGridList returns null as well.
     */
    private fun getRegulations()= regulations ?: SoftReference(PowerGridRegulationsDataSource.takeRegulations());


    private fun noModel(isSuperGrid:Boolean,modelAnaly:ModelAnaly):List<Grid>?{

        if(isSuperGrid){
            return modelAnaly.error290B?.supreGrid?.mapNotNull { it }
        }else{
            return modelAnaly.error290B?.nomalGrid?.mapNotNull { it }

        }
    }
}
