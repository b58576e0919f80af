package com.evvitia.guestcard.utils;

public class DrawerItem {
    public Integer id;
    //cartella dell'immagine ma.. gli drawable si usano cosi
    // come se il drawable fosse una risorsa
    public Integer icon;
    public String text;
public String  text_extra;


    public DrawerItem(Integer id,Integer icon, String text, String text_extra) {
        super();
        this.id=id;
        this.icon = icon;
        this.text = text;
        this.text_extra = text_extra;

    }}
