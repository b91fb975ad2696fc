"""Code runner for the app's "executeCode" and "pythonCall" channel methods."""
import contextlib
import io
import sys
import traceback


def execute_code(code):
    """Runs the code in a fresh namespace; returns what it printed, followed by the error if it raised."""
    out = io.StringIO()
    with contextlib.redirect_stdout(out), contextlib.redirect_stderr(out):
        try:
            exec(compile(code, "<code>", "exec"), {"__name__": "__main__"})
        except SystemExit as e:
            if e.code not in (None, 0):
                out.write("SystemExit: %s\n" % e.code)
        except BaseException as e:
            # Leave out this function's own frame: show only the frames of the user's code.
            tb = e.__traceback__.tb_next if e.__traceback__ else None
            out.write("".join(traceback.format_exception(type(e), e, tb)))
    return out.getvalue()


def get_python_version():
    return sys.version
