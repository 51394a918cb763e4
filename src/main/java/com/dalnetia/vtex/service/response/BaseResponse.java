package com.dalnetia.vtex.service.response;

/**
 * Reply of the shopping-list calls whose body is not read; only the status counts.
 */
public class BaseResponse {
}
