package com.ixvevo.android.discover.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of a model object, as dispatched in the lists of its changed signal. The
 * changed object is taken as Object because ContentImpl passes itself rather than a T.
 */
public class PropertyChange<T> {
    private final Object _changedObject;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;

    public PropertyChange(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
    }

    /**
     * A mutable list holding this one change, so callers can add further changes to it.
     */
    public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        changes.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
        return changes;
    }

    @SuppressWarnings("unchecked")
    public T getChangedObject() {
        return (T)_changedObject;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    @Override
    public String toString() {
        return "PropertyChange{" + _changedObject + "." + _propertyName + ": " + _oldValue + " -> " + _newValue + "}";
    }
}
