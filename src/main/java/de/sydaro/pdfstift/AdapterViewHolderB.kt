/*
 * A second RecyclerView view holder type that holds only a LinearLayout.
 */
package de.sydaro.pdfstift

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

internal class AdapterViewHolderB(l: LinearLayout) : RecyclerView.ViewHolder(l)
