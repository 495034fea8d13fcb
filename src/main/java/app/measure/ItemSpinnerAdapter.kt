package app.measure

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.locale.AppLocale
import app.locale.getCurrentLocale
import app.locale.supportedLocales
import ee.almemex.counter.R.id as IdRes
import ee.almemex.counter.R.layout as LayoutIds

/**
 * Spinner adapter listing the supported app locales, each with its name and flag. Both the closed
 * view and the dropdown rows reuse the given view or inflate their own layout, then fill it
 * through bindView. getCurrentPosition finds the row of the locale in use so the spinner can start
 * on it.
 */
internal class ItemSpinnerAdapter(private val context: Context) : BaseAdapter() {

    private val items: List<AppLocale> = supportedLocales()

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private fun bindView(convertView: View, position: Int) {
        val item = getItem(position)
        (convertView.findViewById<View>(IdRes.localeName) as TextView).setText(item.nameResId)
        (convertView.findViewById<View>(IdRes.localeFlag) as ImageView).setImageResource(item.flagResId)
    }

    fun getCurrentPosition(): Int {
        val locale = getCurrentLocale(context)
        for (i in items.indices) {
            if (getItem(i) == locale) {
                return i
            }
        }
        // Falls back to 0, the first locale, when the current locale is not in the list.
        return 0
    }

    override fun getItem(position: Int): AppLocale =
        items[position]

    override fun getItemId(position: Int): Long =
        position.toLong()

    /**
     * Ids are just positions, so they are not stable.
     */
    override fun hasStableIds(): Boolean =
        false

    override fun getCount(): Int =
        items.size

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return (convertView ?: inflater.inflate(LayoutIds.locale_dropdown_item, parent, false))
            .also { bindView(convertView ?: it, position) }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return (convertView ?: inflater.inflate(LayoutIds.locale_item, parent, false))
            .also { bindView(convertView ?: it, position) }
    }
}
