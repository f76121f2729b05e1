package com.minodex.adapters;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

/**
 * This Class implements the filtering mechanism for an ArrayAdapter. It accepts a callback that it uses for identifying one
 * object that was filtered by the given charsequence.
 * 
 * @param <T>
 *            type of object to filter
 */
public class GenericFilter<T> extends Filter {

	/**
	 * Interface to identify the filter
	 * 
	 * @param <T>
	 *            type of object that should get filtered
	 */
	public interface IFilterable<T> {

		/**
		 * checks if the object should be filtered or not
		 * 
		 * @param object
		 *            the object to check if it should be filtered
		 * @param constraint
		 *            constraint for the filtering
		 * @return true if the object should get filtered, false if not
		 */
		public boolean filter(T object, String constraint);
	}

	ArrayList<T> filterdData;
	ArrayList<T> completeDataCopy;
	IFilterable<T> filter;
	ArrayAdapter<T> adapter;

	/**
	 * Initialize the filterable
	 * 
	 * @param filter
	 *            constaint checker
	 * @param completeData
	 *            data to filter
	 * @param adapter
	 *            the ArrayAdapter that returns the filtered list
	 */
	public GenericFilter(IFilterable<T> filter, ArrayList<T> completeData, ArrayAdapter<T> adapter) {
		this.filter = filter;
		// The copy is taken once. Later changes to the source list are not seen, and clearing the
		// adapter in publishResults does not empty it.
		this.completeDataCopy = new ArrayList<T>();
		for (T t : completeData) {
			this.completeDataCopy.add(t);
		}
		this.adapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {

		ArrayList<T> tempResult = new ArrayList<T>();
		final FilterResults results = new FilterResults();

		// A null constraint returns count 0 and null values, so publishResults leaves the adapter
		// empty.
		if (constraint != null && completeDataCopy != null) {

			final ArrayList<T> workList = completeDataCopy;

			if (constraint.length() > 0) {

				// The constraint is lowercased in the default locale. IFilterable implementations
				// must compare against lowercase text.
				final String searchWordString = constraint.toString().toLowerCase();

				final int listSize = workList.size();
				for (int i = 0; i < listSize; i++) {
					final T objectToFilter = workList.get(i);

					// true keeps the item in the result.
					if (this.filter.filter(objectToFilter, searchWordString)) {

						tempResult.add(objectToFilter);
					}
				}

				results.values = tempResult;
				results.count = tempResult.size();
			} else {
				// An empty constraint restores the full copied list.
				results.values = this.completeDataCopy;
				results.count = this.completeDataCopy.size();
			}
		}

		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		this.filterdData = (ArrayList<T>) results.values;

		this.adapter.clear();
		// With count 0, values may be null, so the loop is skipped.
		if (results.count > 0) {
			for (T item : this.filterdData) {
				this.adapter.add(item);
			}
		}
		this.adapter.notifyDataSetChanged();
	}
}
