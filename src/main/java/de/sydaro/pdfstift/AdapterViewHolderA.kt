/*
 * Wraps a LinearLayout as a RecyclerView view holder with no state.
 */
package de.sydaro.pdfstift

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

internal class AdapterViewHolderA(l: LinearLayout) : RecyclerView.ViewHolder(l)
