/*
 * Wraps an AzureSearchImageResult in inneResult and adds a bitmap that starts as null; the
 * inherited fields are not copied from the wrapped result.
 */
package com.minodex.Utils;

import android.graphics.Bitmap;

import net.billylieurance.azuresearch.AzureSearchImageResult;

public class WhichitAzureSearchImageResult extends AzureSearchImageResult {

    public AzureSearchImageResult inneResult ;
    public Bitmap bitmap = null;

    public WhichitAzureSearchImageResult (AzureSearchImageResult result){
        inneResult = result;
    }



}
