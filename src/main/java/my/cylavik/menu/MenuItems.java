/*
 * Plain holder for one drawer entry's Id, icon resource ID and display name.
 */
package my.cylavik.menu;

public class MenuItems {

    public int Id;
    public int IconFile;
    public String Name;

    public MenuItems(int Id, int IconFile, String Name) {
        this.Id = Id;
        this.IconFile = IconFile;
        this.Name = Name;
    }
}
