/*
 * Describes ControlStyle to the JavaBeans Introspector by listing four properties with explicit
 * getter and setter names: codeItem, controlType, listFieldId and style. The verify, mustInput,
 * systemField and sequenceField accessors are not included in these descriptors. Icons are served
 * from four file-name fields, which start null, so getIcon returns null for a kind until its field
 * is given a name.
 */
package net.gartania.engine.control.unit;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ControlStyleBeanInfo extends SimpleBeanInfo {
    Class beanClass = ControlStyle.class;
    String iconColor16x16Filename;
    String iconColor32x32Filename;
    String iconMono16x16Filename;
    String iconMono32x32Filename;

    /**
     * Gets the bean's <code>PropertyDescriptor</code>s.
     *
     * @return the descriptors of the editable properties, or null if they
     * could not be built.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // PropertyDescriptor finds the named getter and setter on beanClass by reflection. If
            // ControlStyle renames or removes one, this throws IntrospectionException, which is
            // caught below.
            PropertyDescriptor _codeItem = new PropertyDescriptor("codeItem", beanClass, "getCodeItem", "setCodeItem");
            _codeItem.setDisplayName("CodeItem");
            _codeItem.setShortDescription("CodeItem");
            PropertyDescriptor _controlType = new PropertyDescriptor("controlType", beanClass, "getControlType", "setControlType");
            _controlType.setDisplayName("controlType");
            _controlType.setShortDescription("controlType");
            PropertyDescriptor _listFieldId = new PropertyDescriptor("listFieldId", beanClass, "getListFieldId", "setListFieldId");
            _listFieldId.setDisplayName("listFieldId");
            _listFieldId.setShortDescription("listFieldId");
            PropertyDescriptor _style = new PropertyDescriptor("style", beanClass, "getStyle", "setStyle");
            _style.setDisplayName("Style");
            _style.setShortDescription("Style");
            PropertyDescriptor[] pds = {_codeItem, _controlType, _listFieldId, _style};
            return pds;
        } catch (IntrospectionException e) {
            e.printStackTrace();
            // Any failure returns null instead of partial descriptors; the Introspector then falls
            // back to plain reflection over ControlStyle.
            return null;
        }
    }

    /**
     * Returns the icon of the requested kind, or null if no file name is set for it.
     *
     * @param iconKind one of ICON_COLOR_16x16, ICON_COLOR_32x32,
     * ICON_MONO_16x16 or ICON_MONO_32x32.
     */
    public Image getIcon(int iconKind) {
        switch (iconKind) {
            case ICON_COLOR_16x16:
                // loadImage resolves the name as a resource relative to this class and yields null
                // if it cannot be loaded.
                return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
            case ICON_COLOR_32x32:
                return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
            case ICON_MONO_16x16:
                return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
            case ICON_MONO_32x32:
                return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
        }
        // Any iconKind other than the four constants also gives null.
        return null;
    }
}
