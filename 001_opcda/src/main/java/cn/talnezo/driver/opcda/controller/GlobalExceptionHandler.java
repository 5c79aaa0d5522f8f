/*
 * Turns an IllegalStateException thrown by any controller in this package into an HTTP 400
 * response whose body carries code 400 and the exception message. The request URI and stack trace
 * are logged first. Other exception types are not handled here.
 */
package cn.talnezo.driver.opcda.controller;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(basePackages = "cn.talnezo.driver.opcda.controller")
public class GlobalExceptionHandler {

    private final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(IllegalStateException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Response handleIllegalStateException(HttpServletRequest request, IllegalStateException e) {
        logger.error("请求 {} 异常", request.getRequestURI(), e);
        return new Response(400, e.getMessage());
    }
}
