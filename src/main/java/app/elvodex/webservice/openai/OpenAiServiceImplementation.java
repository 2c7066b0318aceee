/*
 * Builds one OpenAiService at startup from the configured key, base URL and chat model, and builds
 * chat requests for that model. Plain requests carry only the messages; function requests also
 * list an executor's functions and force the model to call one named function. getReviewFunction
 * supplies such an executor, whose single get_review function turns the call arguments into a
 * ReviewResponse.
 */
package app.elvodex.webservice.openai;

import app.elvodex.webservice.openai.records.ReviewResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.theokanning.openai.client.OpenAiApi;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatFunction;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.service.FunctionExecutor;
import com.theokanning.openai.service.OpenAiService;

import java.time.Duration;
import java.util.List;

import okhttp3.OkHttpClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import retrofit2.Retrofit;

/**
 * The OpenAI client, built from the settings: API key, base URL and chat model.
 */
@Service
public class OpenAiServiceImplementation {

    private final OpenAiService openAiService;
    private final String chatModel;

    public OpenAiServiceImplementation(@Value("${openai.api.key}") String apiKey,
                                       @Value("${openai.api.base-url}") String baseUrl,
                                       @Value("${openai.chat.model}") String chatModel) {
        this.chatModel = chatModel;
        // The default client adds the API key to each request; the timeout is 60 seconds.
        OkHttpClient client = OpenAiService.defaultClient(apiKey, Duration.ofSeconds(60));
        ObjectMapper mapper = OpenAiService.defaultObjectMapper();
        // The default Retrofit is rebuilt with the configured base URL, which Retrofit accepts
        // only when it ends with a slash.
        Retrofit retrofit = OpenAiService.defaultRetrofit(client, mapper).newBuilder().baseUrl(baseUrl).build();
        // Passing the client's own executor lets the service shut down the threads the client runs
        // on.
        this.openAiService = new OpenAiService(retrofit.create(OpenAiApi.class), client.dispatcher().executorService());
    }

    public ChatCompletionRequest getChatRequest(List<ChatMessage> messages) {
        return ChatCompletionRequest.builder()
                .model(chatModel)
                .messages(messages)
                .build();
    }

    /**
     * Offers the executor's functions and makes the model call functionName.
     */
    public ChatCompletionRequest getChatRequestWithFunction(List<ChatMessage> messages, FunctionExecutor functionExecutor, String functionName) {
        // Forcing the named function makes the reply a function call with arguments instead of
        // free text, so functionName must be one of the executor's functions.
        return ChatCompletionRequest.builder()
                .model(chatModel)
                .messages(messages)
                .functions(functionExecutor.getFunctions())
                .functionCall(ChatCompletionRequest.ChatCompletionRequestFunctionCall.of(functionName))
                .build();
    }

    /**
     * The get_review function, whose arguments are a ReviewResponse.
     */
    public FunctionExecutor getReviewFunction() {
        // The executor returns the parsed arguments as they are, so executing the call yields the
        // ReviewResponse itself.
        return new FunctionExecutor(List.of(ChatFunction.builder()
                .name("get_review")
                .description("Rate how reasonable the forecast of a variable is, explain the rating and suggest an improvement")
                .executor(ReviewResponse.class, review -> review)
                .build()));
    }

    public OpenAiService getOpenAiService() {
        return openAiService;
    }
}
