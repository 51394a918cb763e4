package app.service;

import com.dalnetia.vtex.models.Color;

import java.util.List;

public interface ColorApi {
    /**
     * The path is relative, so it resolves against the base address of whatever client serves it.
     */
    @n7.f_2("files/product_colors.json")
    l7.b_2<List<Color>> getColorsFile();
}
