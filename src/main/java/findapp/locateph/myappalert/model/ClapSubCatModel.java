package findapp.locateph.myappalert.model;

/**
 * One entry of FindShare.more_apps_data. Nothing reads its fields, so it holds none.
 */
public class ClapSubCatModel {
}
