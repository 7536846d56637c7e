package kd.isc.kem.example;

import kd.bos.openapi.gateway.OpenApiGateway;
import kd.isc.kem.core.event.EventApiController;
import kd.isc.kem.core.event.webhook.encrypt.EncryptDemoController;
import kd.isc.kem.core.task.KemServiceStater;

/**
 * The start: does the host's part — serves the open API controllers and runs the boot-time
 * starter — then keeps serving.
 */
public class KemExample {

    public static void main(String[] args) throws Exception {
        OpenApiGateway gateway = OpenApiGateway.start(EventApiController.class, EncryptDemoController.class);
        new KemServiceStater().start();
        System.out.println("KEM open API gateway: " + gateway.getBaseUrl());
    }
}
