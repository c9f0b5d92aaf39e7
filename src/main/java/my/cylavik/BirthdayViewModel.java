/*
 * Keeps one birthday list in a LiveData and provides lookup, add, update, remove and rename
 * operations on it. Each mutator reads the current ArrayList, changes that same object in place
 * and posts it back with setValue, which must run on the main thread. getYearData and
 * getMainDataList2 return the same LiveData.
 */
package my.cylavik;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Collections;

import my.cylavik.util.BirthdayComparator;

public class BirthdayViewModel extends ViewModel {

    /**
     * Holds no value at first, so getValue returns null until setMainDataList2 or addItem stores a
     * list.
     */
    private final MutableLiveData<ArrayList<BirthdayBean>> mainDataList2 = new MutableLiveData<>();

    public LiveData<ArrayList<BirthdayBean>> getYearData(int year) {
        // The year is not used; the full list is returned
        return mainDataList2;
    }

    public void setMainDataList2(ArrayList<BirthdayBean> list) {
        mainDataList2.setValue(list);
    }

    public LiveData<ArrayList<BirthdayBean>> getMainDataList2() {
        return mainDataList2;
    }

    // Helper to find item by ID
    public BirthdayBean findItemById(long id) {
        // Scans linearly and returns the first item with the row id, or null when no list is set
        // or nothing matches.
        ArrayList<BirthdayBean> list = mainDataList2.getValue();
        if (list != null) {
            for (BirthdayBean item : list) {
                if (item.getRowId() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    // Helper to add item
    public void addItem(BirthdayBean item) {
        ArrayList<BirthdayBean> list = mainDataList2.getValue();
        // If no list is set yet, a new one is created so the first add still works.
        if (list == null) list = new ArrayList<>();
        list.add(item);
        // Re-sort by month, then day
        Collections.sort(list, (o1, o2) -> {
            int c = Integer.compare(o1.getMonthCache(), o2.getMonthCache());
            if (c == 0) c = Integer.compare(o1.getDayCache(), o2.getDayCache());
            return c;
        });
        mainDataList2.setValue(list);
    }
    
    // Helper to update item
    public void updateItem(BirthdayBean item) {
        ArrayList<BirthdayBean> list = mainDataList2.getValue();
        if (list != null) {
             // Replaces only the first item with a matching row id. If none matches, the list is
             // still re-sorted and re-posted.
             for(int i=0; i<list.size(); i++) {
                 if (list.get(i).getRowId() == item.getRowId()) {
                     list.set(i, item);
                     break;
                 }
             }
             // Re-sort
             Collections.sort(list, (o1, o2) -> {
                int c = Integer.compare(o1.getMonthCache(), o2.getMonthCache());
                if (c == 0) c = Integer.compare(o1.getDayCache(), o2.getDayCache());
                return c;
            });
            mainDataList2.setValue(list);
        }
    }

    public void removeItem(long rowId) {
        ArrayList<BirthdayBean> list = mainDataList2.getValue();
        if (list != null) {
            java.util.Iterator<BirthdayBean> iterator = list.iterator();
            while (iterator.hasNext()) {
                // Stops at the first match, and the list is posted even when nothing was removed.
                if (iterator.next().getRowId() == rowId) {
                    iterator.remove();
                    break;
                }
            }
            mainDataList2.setValue(list);
        }
    }

    public void updateContactName(int contactId, int appId, String newName) {
        ArrayList<BirthdayBean> list = mainDataList2.getValue();
        if (list != null) {
            boolean changed = false;
            for (BirthdayBean item : list) {
                boolean match = false;
                // An appId of 0 matches by contact id and a positive appId by app id. A negative
                // appId matches nothing, and every matching item is renamed.
                if (appId == 0) {
                    if (item.getContactId() == contactId) match = true;
                } else if (appId > 0) {
                    if (item.getAppId() == appId) match = true;
                }
                
                if (match) {
                    item.setName(newName);
                    changed = true;
                }
            }
            if (changed) {
                 // Sorts with BirthdayComparator rather than the month-then-day lambda used in
                 // addItem and updateItem.
                 Collections.sort(list, new BirthdayComparator());
                 mainDataList2.setValue(list);
            }
        }
    }
}
