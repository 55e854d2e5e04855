/*
 * Keeps components sorted by voie read as a decimal integer: add inserts before the first element
 * with a larger voie, so equal voies stay in arrival order, and a non-numeric voie throws.
 */
package com.melvirex.webdatadomo.Custom_Controls;

import com.melvirex.webdatadomo.Variables.Automates.ComponentBase;

import java.util.ArrayList;

public class ListComposants<T extends ComponentBase> extends ArrayList<T>{

    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(T component ) {
        for ( T o : this ) {
            if ( Integer.parseInt(component.getVoie()) < Integer.parseInt(o.getVoie()) ) {
                super.add(indexOf(o), component);
                return true;
            }
        }
        super.add(component);
        return true;
    }

}
