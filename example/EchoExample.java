/*
 * Runs a request-reply round trip against itself: a consumer on SAMPLE.REQ answers each request
 * with its text upper-cased plus the character count, and the main thread sends the command-line
 * words through requestReply and prints the answer. The handler is registered before the request
 * goes out. Consumer and proxy are both finished in the finally block before System.exit ends the
 * process.
 */
import com.solvalix.ems.EaiException;
import com.solvalix.ems.EaiFactory;
import com.solvalix.ems.EaiMessage;
import com.solvalix.ems.EaiProxy;
import com.solvalix.ems.OnMessageConsumer;

/**
 * 예제: 큐 SAMPLE.REQ 의 OnMessageConsumer 가 요청마다 sendReply 로 답하고,
 * EaiProxy.requestReply 로 명령행의 글을 보내 그 응답을 찍는다.
 */
public class EchoExample {
    public static void main(String[] args) throws Exception {
        // With no arguments the request is "hello", so the printed line is "reply: HELLO (5
        // chars)".
        String text = args.length > 0 ? String.join(" ", args) : "hello";
        EaiFactory factory = EaiFactory.getInstance();
        EaiProxy proxy = factory.newProxy();

        OnMessageConsumer consumer = factory.newOnMessageConsumer("SAMPLE.REQ");
        consumer.setHandler(request -> {
            String data = request.getDataString();
            EaiMessage reply = factory.newMessage();
            reply.setData(data.toUpperCase() + " (" + data.length() + " chars)", "MS949");
            try {
                proxy.sendReply(request.getReplyId(), reply);
            } catch (EaiException e) {
                e.printStackTrace();
            }
        });

        EaiMessage request = factory.newMessage();
        request.setData(text, "MS949");
        int status = 0;
        try {
            EaiMessage reply = proxy.requestReply("SAMPLE.REQ", request);
            System.out.println("reply: " + reply.getDataString());
        } catch (Exception e) {
            System.out.println("requestReply 실패: " + e);
            // Becomes the exit code only after the consumer and proxy have been finished.
            status = 1;
        } finally {
            consumer.finish();
            proxy.finish();
        }
        System.exit(status); // 수신 쓰레드는 daemon 이 아니다
    }
}
