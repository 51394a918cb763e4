package app.service;

import com.dalnetia.vtex.models.ShoppingList;
import com.dalnetia.vtex.service.params.QrPaymentUrlBody;
import com.dalnetia.vtex.service.params.ShoppingListParams;
import com.dalnetia.vtex.service.response.BaseResponse;
import com.dalnetia.vtex.service.response.QrPaymentUrlResponse;
import com.dalnetia.vtex.service.response.ShoppingListsResponse;

import java.util.List;

public interface ShoppingListApi {
    /**
     * These paths mix versions 1 and 2 of the service. The version prefix is part of each path.
     */
    @n7.f_2("2/list/sku/{id}")
    l7.b_2<ShoppingList> getList(@n7.s_2("id") Integer id);

    @n7.b_2("1/list/{id}")
    l7.b_2<BaseResponse> deleteList(@n7.s_2("id") Integer id);

    /**
     * hasBody lets this DELETE carry the skuIds list, unlike deleteList.
     */
    @n7.e_2
    @n7.h_2(method = "DELETE", path = "2/list/sku/{id}", hasBody = true)
    l7.b_2<BaseResponse> removeSkus(@n7.s_2("id") Integer id, @n7.c_2("skuIds") List<String> ids);

    @n7.o_2("2/list/sku/{id}")
    l7.b_2<BaseResponse> addSkus(
            @n7.s_2("id") Integer id,
            @n7.a_2 ShoppingListParams shoppingListParams);

    @n7.f_2("1/list")
    l7.b_2<ShoppingListsResponse> getListsByEmail(@n7.t_2("customerEmail") String email);

    @n7.p_2("1/list")
    l7.b_2<ShoppingListsResponse> createList(@n7.a_2 ShoppingListParams shoppingListParams);

    /**
     * The Janis-Provider value is passed on each call rather than set by an interceptor.
     */
    @n7.o_2("2/generate/payment")
    l7.b_2<QrPaymentUrlResponse> generatePaymentUrl(
            @n7.a_2 QrPaymentUrlBody qrPaymentUrlBody,
            @n7.i_2("Janis-Provider") String janisProvider);
}
