/*
 * Callback contract for handling a menu item chosen by its integer id.
 */
package com.telvato.marko.ui.SampleAppMenu;

public interface SampleAppMenuInterface
{
    public boolean menuProcess(int idItem);

}
