package rs.fensaria.highlanders_app.utility.image;

/**
 * A page that shows data kept in Realm and reloads it when told the data changed.
 */
public interface DataUpdateListener {

    void onDataUpdated();
}
