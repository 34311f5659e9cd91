package taxi.step.client.async;

// event objects transferred between AsyncWorkers

public interface IInternalEvent {
    Object getObject();
}
