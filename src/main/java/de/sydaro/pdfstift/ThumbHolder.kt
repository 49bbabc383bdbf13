package de.sydaro.pdfstift

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

/** ViewHolder eines Seiten-Reiters. */
class ThumbHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout)
